-- Assistant data (issue 8). Login user 1 in org 100001; orgs in view 16: 100000 > 100001 > 100003, 100000 > 100002.
insert into t_stub_setting values ('userid', '1'), ('orgid', '100001'), ('orgmanagemode', '2'), ('cloudidblacklist', '3');
insert into t_org_org (fid, fnumber, fname) values (100000, 'G', '集团'), (100001, 'A', '华东公司'),
    (100002, 'B', '华南公司'), (100003, 'A1', '上海分公司');
insert into t_org_viewschema (fid, fnumber, fname, ftreetype) values (16, '16', '管控视图', '16');
insert into t_org_structure (fid, forgid, fviewid, fparentid, flongnumber) values (1, 100000, 16, 0, 'G'),
    (2, 100001, 16, 100000, 'G!A'), (3, 100002, 16, 100000, 'G!B'), (4, 100003, 16, 100001, 'G!A!A1');
-- user 1 sees details in 100001 and 100002; may add, edit and delete groups, add details and transfer in 100001
insert into t_perm_grant (fuserid, forgid, fentitynum, fpermitemid) values
    (1, 100001, 'bos_assistantdata_detail', '47150e89000000ac'), (1, 100002, 'bos_assistantdata_detail', '47150e89000000ac'),
    (1, 100001, 'bos_assistantdatagroup', '47156aff000000ac'), (1, 100001, 'bos_assistantdatagroup', '4715a0df000000ac'),
    (1, 100001, 'bos_assistantdatagroup', '4715e1f1000000ac'), (1, 100001, 'bos_assistantdata_detail', '47156aff000000ac'),
    (1, 100001, 'bos_assistantdata_detail', '4730fc9f000000ac');
insert into t_meta_bizcloud (fid, fnumber, fname, fsequence) values ('1', 'FI', '财务云', 2), ('2', 'SCM', '供应链云', 1),
    ('3', 'MFG', '制造云', 3);
-- 11 is under 10 but made by 100002; 13 by the subordinate 100003; 14 has no cloud, 15 no creating org, 16 no view
insert into t_bas_assistantdata (fid, fnumber, fname, fparentid, fbizcloudid, fcreateorgid, fctrlviewid, fctrlstrategy,
    fisgroupcontrol) values (10, 'G01', '付款类型', 0, '1', 100000, 16, '6', '0'),
    (11, 'G02', '华南付款', 10, '1', 100002, 16, '5', '0'), (12, 'G03', '结算方式', 0, '2', 100001, 16, '5', '0'),
    (13, 'G04', '上海类别', 0, '1', 100003, 16, '5', '0'), (14, 'G05', '无云类别', 0, null, 100000, 16, '5', '0'),
    (15, 'G06', '无组织类别', 0, '1', 0, 16, '5', '0'), (16, 'G07', '无视图类别', 0, '1', 100001, 0, '5', '0'),
    (17, 'G08', '集团类别', 0, '2', 100000, 16, '5', '1'), (18, 'G09', '空类别', 0, '2', 100001, 16, '5', '0');
insert into t_bas_assistantdataentry (fentryid, fgroupid, fnumber, fname, fparentid, flongnumber, fisleaf, fcreateorgid,
    fctrlstrategy, fctrlviewid, fseq) values (101, 10, '01', '现金', 0, '01', '0', 100001, '6', 16, 1),
    (102, 10, '0101', '零钞', 101, '01!0101', '1', 100001, '6', 16, 2), (103, 10, '02', '私有票据', 0, '02', '1', 100001, '7', 16, 3),
    (104, 10, '03', '电汇', 0, '03', '1', 100000, '6', 16, 4), (105, 10, '04', '华南汇票', 0, '04', '1', 100002, '6', 16, 5),
    (121, 12, 'S1', '月结', 0, 'S1', '1', 100001, '5', 16, 1), (131, 13, 'B1', '上海票据', 0, 'B1', '1', 100003, '5', 16, 1),
    (171, 17, 'J1', '集团结算', 0, 'J1', '1', 100000, '5', 16, 1), (172, 17, 'J2', '华东结算', 0, 'J2', '1', 100001, '5', 16, 2);
