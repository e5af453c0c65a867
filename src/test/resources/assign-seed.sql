-- Control view 16: 100 on top; 200, 300 under it; 310 (control unit) and 320 (not) under 300.
-- Run after bank-seed.sql (login user 1, org 100).
merge into t_stub_setting key(fkey) values ('orgmanagemode', '2');
insert into t_sec_user (fid, fnumber, fname) values (1, 'admin', '管理员');
insert into t_perm_grant (fuserid, forgid) values (1, 0);
insert into t_org_viewschema (fid, fnumber, fname, ftreetype) values (16, '16', '基础资料管控视图', '16');
insert into t_org_org (fid, fnumber, fname) values (100, 'G', '环球集团'), (200, 'N', '华北公司'),
    (300, 'S', '华南公司'), (310, 'SZ', '深圳公司'), (320, 'GZ', '广州办事处');
insert into t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, flevel, fisctrlunit, fname) values
    (1, 100, 16, 0, '100', 1, '1', '环球集团'), (2, 200, 16, 100, '100!200', 2, '1', '华北公司'),
    (3, 300, 16, 100, '100!300', 2, '1', '华南公司'), (4, 310, 16, 300, '100!300!310', 3, '1', '深圳公司'),
    (5, 320, 16, 300, '100!300!320', 3, '0', '广州办事处');
-- Banks of org 100: 1001, 1002 free (2), 1003 level by level (1), 1004 shared (5), 1006 free but unaudited;
-- 1005 of org 300, strategy 6. 1002 is assigned to 200.
insert into t_bd_bebank (fid, fmasterid, fnumber, fstatus, fcreateorgid, forgid, fctrlstrategy) values
    (1001, 1001, 'B01', 'C', 100, 100, '2'), (1002, 1002, 'B02', 'C', 100, 100, '2'), (1003, 1003, 'B03', 'C', 100, 100, '1'),
    (1004, 1004, 'B04', 'C', 100, 100, '5'), (1005, 1005, 'B05', 'C', 300, 300, '6'), (1006, 1006, 'B06', 'A', 100, 100, '2');
insert into t_bd_bebank_l (fid, flocaleid, fname) values (1001, 'zh_CN', '工商银行'), (1002, 'zh_CN', '建设银行'),
    (1003, 'zh_CN', '农业银行'), (1004, 'zh_CN', '交通银行'), (1005, 'zh_CN', '招商银行'), (1006, 'zh_CN', '民生银行');
insert into t_bd_bebank_U (fdataid, fuseorgid) values (1001, 100), (1002, 100), (1003, 100), (1004, 100), (1006, 100),
    (1005, 300), (1002, 200), (1006, 200);
insert into t_bd_bebankUseReg (fdataid, fuseorgid, fassignorgid, fctrlstrategy) values (1002, 200, 100, '2'), (1006, 200, 100, '2');
