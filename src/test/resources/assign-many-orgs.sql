-- 100 more control units (5001-5100) under 100, each assigned bank 1002 (run after assign-seed.sql).
insert into t_org_org (fid, fnumber, fname) select x, 'C' || x, '公司' || x from system_range(5001, 5100);
insert into t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, flevel, fisctrlunit, fname)
    select x, x, 16, 100, '100!' || x, 2, '1', '公司' || x from system_range(5001, 5100);
insert into t_bd_bebank_U (fdataid, fuseorgid) select 1002, x from system_range(5001, 5100);
insert into t_bd_bebankUseReg (fdataid, fuseorgid, fassignorgid, fctrlstrategy) select 1002, x, 100, '2' from system_range(5001, 5100);
