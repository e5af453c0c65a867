-- The store's tables (H2, MSSQLServer mode). Each area keeps its own block.

-- settings: plain settings of the stand-in (login user and org, org-management mode, public parameters)
create table t_stub_setting (fkey varchar(100) primary key, fvalue varchar(2000));

-- banks, countries, administrative divisions
create table t_bd_country (fid bigint primary key, fnumber varchar(50), fname varchar(200));
create table t_bd_bebank (fid bigint primary key, fmasterid bigint, fnumber varchar(50), funion_number varchar(50),
    fcountryid bigint, fprovinceid bigint, fcityid bigint, fprovincetxt varchar(100), fcitytxt varchar(100),
    fbankcatename varchar(200), fenable char(1) default '1', fstatus char(1) default 'C',
    fcreateorgid bigint default 0, fuseorgid bigint default 0, forgid bigint default 0, fctrlstrategy char(1),
    fcreatorid bigint, fcreatetime timestamp, fmodifierid bigint, fmodifytime timestamp);
create table t_bd_bebank_l (fpkid varchar(36) default random_uuid(), fid bigint, flocaleid varchar(10), fname varchar(200));
create table t_bd_admindivision (fid bigint primary key, fmasterid bigint, fnumber varchar(50), fname varchar(200),
    ffullname varchar(500), fparentid bigint default 0, flevel int, flongnumber varchar(500), fisleaf char(1) default '1',
    fcountryid bigint, fenable char(1) default '1', fstatus char(1) default 'C',
    fcreateorgid bigint default 0, fuseorgid bigint default 0, forgid bigint default 0, fctrlstrategy char(1));
