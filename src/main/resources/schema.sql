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

-- org, permission, base-data control
-- Orgs (entity bos_org); fis* mark the org functions that t_org_func names.
create table t_org_org (fid bigint primary key, fnumber varchar(50), fname varchar(200), fenable char(1) default '1',
    fstatus char(1) default 'C', fisadministrative char(1) default '0', fisaccounting char(1) default '0',
    fisbizunit char(1) default '0', fispurchase char(1) default '0', fissale char(1) default '0',
    fisinventory char(1) default '0');
-- Org views (entity bos_org_viewschema); ftreetype is the view's org function.
create table t_org_viewschema (fid bigint primary key, fnumber varchar(50), fname varchar(200), ftreetype varchar(50),
    fenable char(1) default '1');
-- Org functions: number and the bos_org property (boolean) that marks orgs of that function.
create table t_org_func (fnumber varchar(50) primary key, fname varchar(200), fbizprop varchar(100));
-- Org structure (entity bos_org_structure, entry `structure` of bos_org): one row per org and view;
-- fparentid 0 at the top of a view; fname is the org's name in the view.
create table t_org_structure (fid bigint primary key, forgid bigint, fviewid bigint, fparentid bigint default 0,
    flongnumber varchar(1000), flevel int default 1, fisctrlunit char(1) default '0', fenable char(1) default '1',
    fname varchar(200));
-- Users (entity bos_user).
create table t_sec_user (fid bigint primary key, fnumber varchar(50), fname varchar(200), fenable char(1) default '1');
-- Apps (id, number, cloud), read by AppMetadataCache and BizAppServiceHelp.
create table t_meta_bizapp (fid varchar(50) primary key, fnumber varchar(100), fname varchar(200), fbizcloudid varchar(50));
-- Permission grants: the user holds the permission item on the entity in the org. forgid 0 = every org;
-- a null app, entity or item matches any (the app by id or number).
create table t_perm_grant (fid bigint identity primary key, fuserid bigint, forgid bigint default 0,
    fappid varchar(100), fentitynum varchar(100), fpermitemid varchar(100));
-- Data rules (none unless a row sets one): rows of a user, app, entity and item are and'ed; "in" values comma separated.
create table t_perm_datarule (fid bigint identity primary key, fuserid bigint, fappid varchar(100),
    fentitynum varchar(100), fpermitemid varchar(100), fproperty varchar(100), fcompare varchar(20), fvalue varchar(2000));
-- Default control strategy (comma list allowed) of the records an org creates; fcreateorgid 0 = every org.
-- The orgs listed may create the entity's records.
create table t_bd_ctrlstrgycfg (fentitynum varchar(100), fcreateorgid bigint, fctrlstrategy varchar(50));
-- Base-data control log (BDCtrlLogServiceHelper).
create table t_bd_ctrllog (fid bigint primary key, ftype varchar(50), fentitynum varchar(100), fopname varchar(200),
    forgid bigint, fdescription varchar(2000), fcreatetime timestamp);
-- Data locks of base-data operations (BaseDataMutexUtils).
create table t_bd_datamutex (fentitynum varchar(100), fdataid bigint, fopkey varchar(100), fuserid bigint);
-- Use tables of each controlled base-data entity <table>:
--   <table>_U (fdataid, fuseorgid): the use range; <table>UseReg (fdataid, fuseorgid, fassignorgid, fctrlstrategy,
--   fisassign): the registrations of assignments; <table>Exc (fdataid, fuseorgid): exclusions (custom entities).
create table t_bd_bebank_U (fdataid bigint, fuseorgid bigint);
create table t_bd_bebankUseReg (fdataid bigint, fuseorgid bigint, fassignorgid bigint, fctrlstrategy char(1),
    fisassign char(1) default '1');
create table t_bd_admindivision_U (fdataid bigint, fuseorgid bigint);
create table t_bd_admindivisionUseReg (fdataid bigint, fuseorgid bigint, fassignorgid bigint, fctrlstrategy char(1),
    fisassign char(1) default '1');

-- assistant data (issue 8): clouds (entity bos_devportal_bizcloud), groups (bos_assistantdatagroup) and
-- their detail records (bos_assistantdata_detail, long numbers joined by "!").
create table t_meta_bizcloud (fid varchar(50) primary key, fnumber varchar(100), fname varchar(200), fsequence int default 0);
create table t_bas_assistantdata (fid bigint primary key, fnumber varchar(50), fname varchar(200), fparentid bigint default 0,
    fbizcloudid varchar(50), fcreateorgid bigint default 0, fctrlviewid bigint default 0, fctrlstrategy char(1),
    fisgroupcontrol char(1) default '0', fenable char(1) default '1', fstatus char(1) default 'C');
create table t_bas_assistantdataentry (fentryid bigint primary key, fgroupid bigint, fnumber varchar(50), fname varchar(200),
    ffullname varchar(500), fparentid bigint default 0, flongnumber varchar(500), flevel int default 1,
    fisleaf char(1) default '1', fenable char(1) default '1', fstatus char(1) default 'C', fcreateorgid bigint default 0,
    fctrlstrategy char(1), fctrlviewid bigint default 0, fseq int default 0);

-- issue 7: operation plug-ins and validators, imports, the transfer page
-- A custom, new-model tree base-data entity (bd_bizcategory) with its use tables.
create table t_bd_bizcategory (fid bigint primary key, fmainid bigint default 0, fnumber varchar(50), fname varchar(200),
    fparentid bigint default 0, flevel int default 1, flongnumber varchar(500), fisleaf char(1) default '1',
    fenable char(1) default '1', fstatus char(1) default 'A', fcreateorgid bigint default 0, fuseorgid bigint default 0,
    forgid bigint default 0, fctrlstrategy char(1), fbitindex bigint default 0, fsrcindex bigint default 0,
    fsourcedataid bigint default 0);
create table t_bd_bizcategory_U (fdataid bigint, fuseorgid bigint);
create table t_bd_bizcategoryUseReg (fdataid bigint, fuseorgid bigint, fassignorgid bigint, fctrlstrategy char(1),
    fisassign char(1) default '1');
create table t_bd_bizcategoryExc (fdataid bigint, fuseorgid bigint);
-- Org duties (bos_org_duty) in duty groups (bos_org_dutygroup), and the duties of orgs (bos_org_dutyrelation).
create table t_org_dutygroup (fid bigint primary key, fnumber varchar(50), fname varchar(200));
create table t_org_duty (fid bigint primary key, fnumber varchar(50), fname varchar(200), fgroupid bigint);
create table t_org_dutyrelation (fid bigint primary key, forgid bigint, forgdutyid bigint);
-- Fields of an entity under field-level control strategy (bd_ctrlstrtgyfieldcfg).
create table t_bd_ctrlstrtgyfieldcfg (fid bigint primary key, fentitynum varchar(100), fnumber varchar(50),
    fname varchar(200));
-- Base currency of accounting orgs (bd_orgbasecurrency).
create table t_bd_orgbasecurrency (fid bigint primary key, fbaseacctorgid bigint, fcurrency varchar(50));

-- base-data views and their field strategies (issue 5): bd_basedataview (one per base-data entity, fbasedata =
-- entity number); bd_bdctrlstrtgy of a view, one entry per create org, one sub-entry per field (share, update).
create table t_bd_basedataview (fid varchar(36) primary key, fnumber varchar(50), fbasedata varchar(100));
create table t_bd_bdctrlstrtgy (fid bigint primary key, fnumber varchar(50), fbasedataviewid varchar(36));
create table t_bd_bdctrlstrtgyentry (fentryid bigint primary key, fid bigint, fseq int default 0, fcreateorgid bigint);
create table t_bd_bdctrlstrtgyfield (fdetailid bigint primary key, fentryid bigint, fseq int default 0,
    ffieldnumber varchar(100), ffieldname varchar(200), fisallowshare char(1) default '0', fisallowupdate char(1) default '0');
