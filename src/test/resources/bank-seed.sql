insert into t_stub_setting values ('userid', '1'), ('orgid', '100'), ('orgmanagemode', '1');
insert into t_bd_country (fid, fnumber, fname) values (1, 'CN', '中国'), (2, 'US', '美国');
insert into t_bd_admindivision (fid, fnumber, fname, ffullname, fparentid, flevel, fenable) values
    (11, '11', '北京市', '北京市', 0, 1, '1'), (12, '1101', '北京市', '北京市_北京市', 11, 2, '1'),
    (21, '44', '广东省', '广东省', 0, 1, '1'), (22, '4403', '深圳市', '广东省_深圳市', 21, 2, '1');
