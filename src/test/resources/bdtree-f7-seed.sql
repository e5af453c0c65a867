-- F7 of divisions (issue 5), after bdtree-seed.sql: divisions in the old model; user 1's data rule on querying them.
update t_stub_setting set fvalue = '' where fkey = 'newmodel';
insert into t_perm_datarule (fuserid, fappid, fentitynum, fpermitemid, fproperty, fcompare, fvalue) values
    (1, 'bd', 'bd_admindivision', '47150e89000000ac', 'number', 'like', '1%');
