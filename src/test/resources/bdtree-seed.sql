-- Base-data tree list (issue 5), after bdlist-seed.sql. Divisions besides 11 > 12, 13 (org 200) and 21 > 22 (100, shared):
-- 31 > 32 (32 by 400), 33 > 34, 35 (by 300 and 400), 15 disabled (all by 200, assign level by level), 16 (200, free assign);
-- 41 share within the control unit (by 100); 51 > 52 free assign by 100, assigned to 200.
insert into t_bd_admindivision (fid, fmasterid, fnumber, fname, fparentid, flevel, flongnumber, fisleaf, fenable,
    fcreateorgid, fctrlstrategy) values (31, 31, '31', '上海市', 0, 1, '31', '0', '1', 200, '1'),
    (32, 32, '3101', '黄浦区', 31, 2, '31.3101', '1', '1', 400, '1'), (33, 33, '12', '天津市', 0, 1, '12', '0', '1', 200, '1'),
    (34, 34, '1201', '和平区', 33, 2, '12.1201', '1', '1', 300, '1'), (35, 35, '1202', '河东区', 33, 2, '12.1202', '1', '1', 400, '1'),
    (15, 15, '13', '河北省', 0, 1, '13', '1', '0', 200, '1'), (16, 16, '14', '山西省', 0, 1, '14', '1', '1', 200, '2'), (41, 41, '46', '海南省', 0, 1, '46', '1', '1', 100, '6'),
    (51, 51, '50', '重庆市', 0, 1, '50', '0', '1', 100, '2'), (52, 52, '5001', '渝中区', 51, 2, '50.5001', '1', '1', 100, '2');
insert into t_bd_admindivision_U (fdataid, fuseorgid) values (51, 200), (52, 200);
insert into t_bd_admindivisionUseReg (fdataid, fuseorgid, fassignorgid, fctrlstrategy) values (51, 200, 100, '2'),
    (52, 200, 100, '2');
-- Field strategies of the divisions' view: org 200 shares name (update), country (no update), ctrlstrategy (update)
-- but not fullname; org 100 does not share level.
insert into t_bd_basedataview (fid, fnumber, fbasedata) values ('2Y0BQXN1A3CM', 'BDV-DIV', 'bd_admindivision');
insert into t_bd_bdctrlstrtgy (fid, fnumber, fbasedataviewid) values (1, 'S-DIV', '2Y0BQXN1A3CM');
insert into t_bd_bdctrlstrtgyentry (fentryid, fid, fseq, fcreateorgid) values (10, 1, 1, 100), (20, 1, 2, 200);
insert into t_bd_bdctrlstrtgyfield (fdetailid, fentryid, fseq, ffieldnumber, fisallowshare, fisallowupdate) values
    (101, 10, 1, 'level', '0', '0'), (201, 20, 1, 'name', '1', '1'), (202, 20, 2, 'fullname', '0', '1'),
    (203, 20, 3, 'country', '1', '0'), (204, 20, 4, 'ctrlstrategy', '1', '1');
