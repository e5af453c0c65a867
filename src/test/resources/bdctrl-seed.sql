-- Base-data control (issue 4b): orgs in control view 16, grants, banks and divisions with use ranges.
insert into t_stub_setting values ('userid', '1'), ('orgid', '100');
insert into t_bd_country (fid, fnumber, fname) values (1, 'CN', '中国');
insert into t_meta_bizapp (fid, fnumber, fname) values ('83bfebc8000017ac', 'bd', '基础资料');
insert into t_org_org (fid, fnumber, fname) values (100, 'G', '集团'), (200, 'N', '华北公司'), (300, 'B', '北京分公司'),
    (400, 'R', '研发部'), (500, 'X', '外部公司');
insert into t_org_viewschema (fid, fnumber, fname, ftreetype) values (16, '16', '基础资料管控视图', '16');
-- 100 > 200 > 300 are control units; 400 (under 100) is not; 500 is in no view.
insert into t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, flevel, fisctrlunit, fname) values
    (1, 100, 16, 0, 'G', 1, '1', '集团'), (2, 200, 16, 100, 'G!N', 2, '1', '华北公司'),
    (3, 300, 16, 200, 'G!N!B', 3, '1', '北京分公司'), (4, 400, 16, 100, 'G!R', 2, '0', '研发部');
-- User 1 holds every permission; user 2 none.
insert into t_perm_grant (fuserid, forgid) values (1, 0);
-- Banks: 501 assigned 100 -> 200 -> 300; 502 free (2); 503 unaudited; 504 disabled; 505 created by 200;
-- 506 strategy 1 unassigned; 507 a copy of 502 personalised by 200.
insert into t_bd_bebank (fid, fmasterid, fnumber, fstatus, fenable, fcreateorgid, fuseorgid, forgid, fctrlstrategy) values
    (501, 501, 'B501', 'C', '1', 100, 100, 100, '1'), (502, 502, 'B502', 'C', '1', 100, 100, 100, '2'),
    (503, 503, 'B503', 'A', '1', 100, 100, 100, '1'), (504, 504, 'B504', 'C', '0', 100, 100, 100, '1'),
    (505, 505, 'B505', 'C', '1', 200, 200, 200, '1'), (506, 506, 'B506', 'C', '1', 100, 100, 100, '1'),
    (507, 502, 'B502', 'C', '1', 200, 200, 200, '2');
insert into t_bd_bebank_l (fid, flocaleid, fname) values (501, 'zh_CN', '甲银行'), (502, 'zh_CN', '乙银行'),
    (503, 'zh_CN', '丙银行'), (504, 'zh_CN', '丁银行'), (505, 'zh_CN', '戊银行'), (506, 'zh_CN', '己银行'), (507, 'zh_CN', '乙银行');
insert into t_bd_bebank_U (fdataid, fuseorgid) values (501, 100), (501, 200), (501, 300), (502, 100), (503, 100),
    (504, 100), (505, 200), (506, 100), (507, 200);
insert into t_bd_bebankUseReg (fdataid, fuseorgid, fassignorgid, fctrlstrategy, fisassign) values
    (501, 200, 100, '1', '1'), (501, 300, 200, '1', '1');
-- Divisions: 61 with leaves 61.6101 and 61.6102, all strategy 1, created by 100 and assigned to 200.
insert into t_bd_admindivision (fid, fmasterid, fnumber, fname, fparentid, flevel, flongnumber, fisleaf, fstatus, fenable,
    fcreateorgid, fuseorgid, forgid, fctrlstrategy) values
    (601, 601, '61', '陕西省', 0, 1, '61', '0', 'C', '1', 100, 100, 100, '1'),
    (602, 602, '6101', '西安市', 601, 2, '61.6101', '1', 'C', '1', 100, 100, 100, '1'),
    (603, 603, '6102', '铜川市', 601, 2, '61.6102', '1', 'C', '1', 100, 100, 100, '1');
insert into t_bd_admindivision_U (fdataid, fuseorgid) values (601, 100), (602, 100), (603, 100), (601, 200), (602, 200),
    (603, 200);
insert into t_bd_admindivisionUseReg (fdataid, fuseorgid, fassignorgid, fctrlstrategy, fisassign) values
    (601, 200, 100, '1', '1'), (602, 200, 100, '1', '1'), (603, 200, 100, '1', '1');
