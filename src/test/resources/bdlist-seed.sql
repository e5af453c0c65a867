-- Base-data list (issue 4): user 1 logs in at org 200 in multi-org mode; orgs 100 > 200 > 400 and 100 > 300 in
-- control view 16 (400 is no control unit); user 1 holds every permission item in 100, 200 and 300.
-- Divisions are kept in the new (multi-org) model.
insert into t_stub_setting values ('userid', '1'), ('orgid', '200'), ('orgmanagemode', '2'), ('newmodel', 'bd_admindivision');
insert into t_org_org (fid, fnumber, fname, fisbizunit) values (100, 'G', '集团', '1'), (200, 'N', '华北公司', '1'),
    (300, 'S', '华南公司', '1'), (400, 'B', '北京分部', '1');
insert into t_org_func values ('01', '业务单元', 'isbizunit');
insert into t_bd_country (fid, fnumber, fname) values (1, 'CN', '中国');
insert into t_org_viewschema (fid, fnumber, fname, ftreetype) values (16, '16', '基础资料管控视图', '01');
insert into t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, flevel, fisctrlunit, fname) values
    (1, 100, 16, 0, 'G', 1, '1', '集团'), (2, 200, 16, 100, 'G!N', 2, '1', '华北公司'),
    (3, 300, 16, 100, 'G!S', 2, '1', '华南公司'), (4, 400, 16, 200, 'G!N!B', 3, '0', '北京分部');
insert into t_perm_grant (fuserid, forgid) values (1, 100), (1, 200), (1, 300);
-- Banks: 1003 (free assign) and 1008 (OU assign) are assigned to 200; 1010 is 200's personalised copy of 1003;
-- 1006 is unaudited, 1007 disabled.
insert into t_bd_bebank (fid, fmasterid, fnumber, fcreateorgid, fctrlstrategy, fstatus, fenable) values
    (1001, 1001, '0001', 200, '1', 'C', '1'), (1002, 1002, '0002', 200, '1', 'C', '1'),
    (1003, 1003, '0003', 100, '2', 'C', '1'), (1004, 1004, '0004', 100, '5', 'C', '1'),
    (1005, 1005, '0005', 100, '6', 'C', '1'), (1006, 1006, '0006', 200, '1', 'A', '1'),
    (1007, 1007, '0007', 200, '1', 'C', '0'), (1008, 1008, '0008', 100, '3', 'C', '1'),
    (1009, 1009, '0009', 300, '1', 'C', '1'), (1010, 1003, '0003', 200, '2', 'C', '1'),
    (1011, 1011, '0011', 200, '5', 'C', '1');
insert into t_bd_bebank_l (fid, flocaleid, fname) values (1001, 'zh_CN', '工商银行'), (1002, 'zh_CN', '建设银行'),
    (1003, 'zh_CN', '农业银行'), (1004, 'zh_CN', '中国银行'), (1005, 'zh_CN', '交通银行'), (1006, 'zh_CN', '招商银行'),
    (1007, 'zh_CN', '兴业银行'), (1008, 'zh_CN', '浦发银行'), (1009, 'zh_CN', '民生银行'),
    (1010, 'zh_CN', '农业银行'), (1011, 'zh_CN', '光大银行');
insert into t_bd_bebank_U (fdataid, fuseorgid) values (1003, 200), (1008, 200);
insert into t_bd_bebankUseReg (fdataid, fuseorgid, fassignorgid, fctrlstrategy) values (1003, 200, 100, '2'),
    (1008, 200, 100, '3');
-- Divisions (tree): 11 > 12, 13 created by 200 (assign level by level); 21 > 22 shared by 100.
insert into t_bd_admindivision (fid, fmasterid, fnumber, fname, fparentid, flevel, flongnumber, fisleaf,
    fcreateorgid, fctrlstrategy) values (11, 11, '11', '北京市', 0, 1, '11', '0', 200, '1'),
    (12, 12, '1101', '东城区', 11, 2, '11.1101', '1', 200, '1'), (13, 13, '1102', '西城区', 11, 2, '11.1102', '1', 200, '1'),
    (21, 21, '44', '广东省', 0, 1, '44', '0', 100, '5'), (22, 22, '4403', '深圳市', 21, 2, '44.4403', '1', 100, '5');
