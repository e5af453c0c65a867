-- Banks for the bank list (run after bank-seed.sql): 102 has no city, 103 has province 0, 104 is not Chinese.
insert into t_bd_bebank (fid, fmasterid, fnumber, funion_number, fcountryid, fprovinceid, fcityid) values
    (101, 101, '102100000101', '102100000101', 1, 11, 12), (102, 102, '102100000102', '102100000102', 1, 11, null),
    (103, 103, '102100000103', '102100000103', 1, 0, 12), (104, 104, '026000000104', '026000000104', 2, null, null);
insert into t_bd_bebank_l (fid, flocaleid, fname) values (101, 'zh_CN', '工商银行西单支行'),
    (102, 'zh_CN', '工商银行东单支行'), (103, 'zh_CN', '工商银行王府井支行'), (104, 'zh_CN', 'First Bank');
