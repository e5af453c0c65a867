-- Group and detail edit forms, org-change page (issue 9); run after assistant-seed.sql.
-- Orgs in view 16: 100000 > 100004 > 100005; 100009 is in no view.
insert into t_org_org (fid, fnumber, fname) values (100004, 'C', '华北公司'), (100005, 'C1', '北京分公司'),
    (100009, 'X', '外部组织');
insert into t_org_structure (fid, forgid, fviewid, fparentid, flongnumber) values (5, 100004, 16, 100000, 'G!C'),
    (6, 100005, 16, 100004, 'G!C!C1');
insert into t_org_viewschema (fid, fnumber, fname, ftreetype) values (17, '17', '销售视图', '17');
-- user 1 may transfer groups of 100001 (edit but not transfer those of 100002), and add details in 100009
insert into t_perm_grant (fuserid, forgid, fentitynum, fpermitemid) values
    (1, 100001, 'bos_assistantdatagroup', '4730fc9f000000ac'), (1, 100002, 'bos_assistantdatagroup', '4715a0df000000ac'),
    (1, 100009, 'bos_assistantdata_detail', '47156aff000000ac');
-- groups of 100001: 19 holds details of 100004 (a peer under 100000) and its subordinate 100005 (100 has the number
-- of 101 in group 10); 20 is group-controlled
insert into t_bas_assistantdata (fid, fnumber, fname, fparentid, fbizcloudid, fcreateorgid, fctrlviewid, fctrlstrategy,
    fisgroupcontrol) values (19, 'G10', '华北类别', 0, '1', 100001, 16, '6', '0'),
    (20, 'G11', '管控类别', 0, '2', 100001, 16, '5', '1');
insert into t_bas_assistantdataentry (fentryid, fgroupid, fnumber, fname, fparentid, flongnumber, fisleaf, fcreateorgid,
    fctrlstrategy, fctrlviewid, fseq) values (100, 19, '01', '华北现金', 0, '01', '1', 100004, '6', 16, 3),
    (191, 19, 'N1', '华北汇票', 0, 'N1', '1', 100004, '6', 16, 1),
    (192, 19, 'N2', '北京汇票', 0, 'N2', '1', 100005, '6', 16, 2);
update t_bas_assistantdataentry set ffullname = fname;
-- a bill that uses the leaf 零钞 (102) (entity ref_paybill, test class path)
create table t_ref_paybill (fid bigint primary key, fpaytypeid bigint);
insert into t_ref_paybill values (1, 102);
