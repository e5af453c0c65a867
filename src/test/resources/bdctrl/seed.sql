-- Issue 7: orgs 100 > 200 > 400 and 100 > 300 in control view 16; accounting view 10 holds 100, 200, 400; 500 shares 300's name.
insert into t_stub_setting values ('userid', '1'), ('orgid', '100'), ('orgmanagemode', '2');
insert into t_sec_user (fid, fnumber, fname) values (1, 'admin', '管理员');
insert into t_bd_country (fid, fnumber, fname) values (1, 'CN', '中国');
insert into t_org_org (fid, fnumber, fname, fisbizunit) values (100, 'G01', '集团', '1'), (200, 'E01', '华东公司', '1'),
    (300, 'S01', '华南公司', '1'), (400, 'E0101', '上海分部', '1'), (500, 'S02', '华南公司', '1');
insert into t_org_func values ('01', '业务单元', 'isbizunit');
insert into t_org_viewschema (fid, fnumber, fname, ftreetype) values (16, '16', '基础资料管控视图', '01'), (10, '10', '核算视图', '10');
insert into t_org_structure (fid, forgid, fviewid, fparentid, fisctrlunit) values (1, 100, 16, 0, '1'), (2, 200, 16, 100, '1'),
    (3, 300, 16, 100, '1'), (4, 400, 16, 200, '0'), (5, 100, 10, 0, '0'), (6, 200, 10, 100, '0'), (7, 400, 10, 200, '0');
insert into t_bd_ctrlstrgycfg values ('bd_bebank', 100, ',2,1'), ('bd_bebank', 200, '2'), ('bd_admindivision', 0, '6'),
    ('bd_bizcategory', 0, '6');
-- user 1 holds every item of the base data in 100, 200, 300; the items of the transfer and the base currency
insert into t_perm_grant (fuserid, forgid, fentitynum) values (1, 100, 'bd_bebank'), (1, 200, 'bd_bebank'), (1, 300, 'bd_bebank'),
    (1, 100, 'bd_admindivision'), (1, 200, 'bd_admindivision'), (1, 300, 'bd_admindivision');
insert into t_perm_grant (fuserid, forgid, fpermitemid) values (1, 0, '4730fc9f000000ac'), (1, 100, '47156aff000000ac'),
    (1, 400, '47156aff000000ac'), (1, 200, '4715a0df000000ac');
-- banks: 501, 503 of 100 (503 without org), 502 of 200; bank 501 is in province 603
insert into t_bd_bebank (fid, fmasterid, fnumber, fprovinceid, fcreateorgid, fuseorgid, forgid, fctrlstrategy) values
    (501, 501, 'B501', 603, 100, 100, 100, '2'), (502, 502, 'B502', null, 200, 200, 200, '2'),
    (503, 503, 'B503', null, 100, 100, 0, '2');
insert into t_bd_bebank_l (fid, flocaleid, fname) values (501, 'zh_CN', '一号行'), (502, 'zh_CN', '二号行'), (503, 'zh_CN', '三号行');
insert into t_bd_bebank_U values (501, 100), (502, 200), (503, 100);
insert into t_bd_bebankUseReg values (501, 200, 100, '2', '1');
-- divisions: A1 (children A101, A102) of 100; A2, A7(disabled), A5 of 200 (A5 assigned to 100); A3 of 100 assigned to 200;
-- A8 shared (6) of 100; A9 of 100 with A901 of 200
insert into t_bd_admindivision (fid, fmasterid, fnumber, fname, fparentid, flevel, flongnumber, fisleaf, fenable, fcreateorgid, forgid, fctrlstrategy) values
    (601, 601, 'A1', '一区', 0, 1, 'A1', '0', '1', 100, 100, '6'), (602, 602, 'A101', '一区一', 601, 2, 'A1.A101', '1', '1', 100, 100, '6'),
    (603, 603, 'A102', '一区二', 601, 2, 'A1.A102', '1', '1', 100, 100, '6'), (604, 604, 'A2', '二区', 0, 1, 'A2', '1', '1', 200, 200, '2'),
    (605, 605, 'A3', '三区', 0, 1, 'A3', '1', '1', 100, 100, '2'), (607, 607, 'A5', '五区', 0, 1, 'A5', '1', '1', 200, 200, '2'),
    (608, 608, 'A7', '七区', 0, 1, 'A7', '1', '0', 100, 100, '6'), (609, 609, 'A8', '八区', 0, 1, 'A8', '1', '1', 100, 100, '6'),
    (610, 610, 'A9', '九区', 0, 1, 'A9', '0', '1', 100, 100, '2'), (611, 611, 'A901', '九区一', 610, 2, 'A9.A901', '1', '1', 200, 200, '2');
insert into t_bd_admindivision_U values (605, 100), (605, 200), (607, 200), (607, 100), (604, 200), (610, 100), (611, 200);
insert into t_bd_admindivisionUseReg values (605, 200, 100, '2', '1');
-- categories of 100: C1 (audited, shared), C2 (unaudited), C3 (global share), C4 (its bit index 1 is C1's)
insert into t_bd_bizcategory (fid, fmainid, fnumber, fname, flongnumber, fstatus, fcreateorgid, forgid, fctrlstrategy, fbitindex) values
    (701, 701, 'C1', '一类', 'C1', 'C', 100, 100, '6', 1), (702, 702, 'C2', '二类', 'C2', 'A', 100, 100, '6', 2),
    (703, 703, 'C3', '三类', 'C3', 'C', 100, 100, '5', 3), (704, 704, 'C4', '四类', 'C4', 'A', 100, 100, '6', 1);
-- duties: group G1 holds 经理 (D01) and 主管 (D02); E01 is 经理
insert into t_org_dutygroup values (801, 'G1', '管理岗');
insert into t_org_duty values (811, 'D01', '经理', 801), (812, 'D02', '主管', 801);
insert into t_org_dutyrelation values (821, 200, 811);
-- the base currencies of E01 and G01
insert into t_bd_orgbasecurrency values (901, 200, 'USD'), (902, 100, 'HKD');
