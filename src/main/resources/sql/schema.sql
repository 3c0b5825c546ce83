-- Tables that the module's raw SQL names (route taxc; route sys reads the same database).
-- Platform defaults: ' ' for text, '0' for flags, 0 for amounts and ids; dates may be null.

-- declaration and draft main records
CREATE TABLE t_tctb_draft_main (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fstartdate TIMESTAMP, fenddate TIMESTAMP,
  ftype VARCHAR(50) DEFAULT ' ', fdrafttype VARCHAR(50) DEFAULT ' ', ftemplatetype VARCHAR(50) DEFAULT ' ', fdataversion VARCHAR(10) DEFAULT ' ');
CREATE TABLE t_tpo_declare_main_tsd (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fskssqq TIMESTAMP, fskssqz TIMESTAMP,
  ftype VARCHAR(50) DEFAULT ' ', ftemplatetype VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_tctb_declare_main (fid BIGINT PRIMARY KEY, fisxxwlqy VARCHAR(10) DEFAULT ' ', fybtsdse DECIMAL(23,2) DEFAULT 0,
  fbusinesstype VARCHAR(50) DEFAULT ' ', fnsrtype VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_tpo_declare_main_tsc (fid BIGINT PRIMARY KEY, fisxxwlqy VARCHAR(10) DEFAULT ' ', fybtsdse DECIMAL(23,2) DEFAULT 0);

-- quarterly draft bill and calculation details
CREATE TABLE t_tccit_seasonal_dg_bill (fid BIGINT PRIMARY KEY, fisxxwlqy VARCHAR(10) DEFAULT ' ', fbqyjtsdse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE t_tccit_seasonal_calc_det (fid BIGINT AUTO_INCREMENT PRIMARY KEY, forgid BIGINT DEFAULT 0, fskssqq TIMESTAMP, fskssqz TIMESTAMP,
  fsmalltype VARCHAR(10) DEFAULT ' ', fissmall CHAR(1) DEFAULT '0');
CREATE TABLE t_tccit_calc_det_sjjt (fid BIGINT AUTO_INCREMENT PRIMARY KEY, forgid BIGINT DEFAULT 0, fskssqq TIMESTAMP, fskssqz TIMESTAMP,
  fsmalltype VARCHAR(10) DEFAULT ' ', fissmall CHAR(1) DEFAULT '0', fitemno VARCHAR(20) DEFAULT ' ', fsumamount DECIMAL(23,2) DEFAULT 0);

-- declaration tables (one row per item; fewblxh '1' is the main row)
CREATE TABLE t_tccit_qysds_a000000_gd (fid BIGINT PRIMARY KEY, ftzbl VARCHAR(50));
CREATE TABLE t_tccit_qysds_a000000 (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fsbbid BIGINT DEFAULT 0, fewblxh VARCHAR(20) DEFAULT ' ', fxxwlqy VARCHAR(10) DEFAULT ' ');
CREATE TABLE t_tccit_qysds_a100000 (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fsbbid BIGINT DEFAULT 0, fewblxh VARCHAR(20) DEFAULT ' ', fbnybtsdse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE t_tccit_hsqjsbb_b_2018 (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fsbbid BIGINT DEFAULT 0, fewblxh VARCHAR(20) DEFAULT ' ',
  fxxwlqy VARCHAR(10) DEFAULT ' ', fbqybsdse DECIMAL(23,2) DEFAULT 0);
CREATE TABLE t_tccit_qysds_zb (fid BIGINT AUTO_INCREMENT PRIMARY KEY, fsbbid BIGINT DEFAULT 0, fewblxh VARCHAR(20) DEFAULT ' ',
  ffzjgbqftybtsdse DECIMAL(23,2) DEFAULT 0, fbusinesstype VARCHAR(50) DEFAULT ' ');

-- qualification info. fapitudetype defaults to '0', not ' ': TaxinfoIncInfoUpgradeService
-- compares it with numbers, which H2 cannot do on blank text.
CREATE TABLE t_tccit_apitudeinfo (fid BIGINT PRIMARY KEY, fapitudetype VARCHAR(20) DEFAULT '0', fcompanytype BIGINT DEFAULT 0, fprofittype VARCHAR(100) DEFAULT ' ');
CREATE TABLE t_tccit_apitudeinfo_s (fid BIGINT PRIMARY KEY, fapitudetype VARCHAR(20) DEFAULT '0', fcompanytype BIGINT DEFAULT 0, fprofittype VARCHAR(100) DEFAULT ' ');

-- branch share rates
CREATE TABLE t_tccit_branch_share (fid BIGINT PRIMARY KEY, fsharerate VARCHAR(50) DEFAULT ' ');

-- unified rule config and the per-type rule tables it is copied from
CREATE TABLE t_tccit_all_rule_config (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fstatus CHAR(1) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fenable CHAR(1) DEFAULT '0', fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
  fmasterid BIGINT DEFAULT 0, frulepurpose VARCHAR(50) DEFAULT ' ', fruletype VARCHAR(50) DEFAULT ' ', forg BIGINT DEFAULT 0,
  fgroupid BIGINT DEFAULT 0, fitemid BIGINT DEFAULT 0, fitemtype VARCHAR(50) DEFAULT ' ', fspap VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_tccit_all_rule_config_l (fpkid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, flocaleid VARCHAR(20) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_tccit_profits_items (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fstatus CHAR(1) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fenable CHAR(1) DEFAULT '0', fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
  fmasterid BIGINT DEFAULT 0, frulepurpose VARCHAR(50) DEFAULT ' ', fruletype VARCHAR(50) DEFAULT ' ', forgid BIGINT DEFAULT 0, fitemid BIGINT DEFAULT 0);
CREATE TABLE t_tccit_profits_items_l (fpkid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, flocaleid VARCHAR(20) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_tccit_preferential_item (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) DEFAULT ' ', fstatus CHAR(1) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fenable CHAR(1) DEFAULT '0', fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
  fmasterid BIGINT DEFAULT 0, frulepurpose VARCHAR(50) DEFAULT ' ', fruletype VARCHAR(50) DEFAULT ' ', forgid BIGINT DEFAULT 0, fitemid BIGINT DEFAULT 0);
CREATE TABLE t_tccit_preferential_item_l (fpkid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, flocaleid VARCHAR(20) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_tccit_depreciate_rule (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) DEFAULT ' ', fstatus CHAR(1) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fenable CHAR(1) DEFAULT '0', fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
  fmasterid BIGINT DEFAULT 0, frulepurpose VARCHAR(50) DEFAULT ' ', fruletype VARCHAR(50) DEFAULT ' ', forgid BIGINT DEFAULT 0, fdepreciatetypeid BIGINT DEFAULT 0);
CREATE TABLE t_tccit_depreciate_rule_l (fpkid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, flocaleid VARCHAR(20) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_tccit_other_rule (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fstatus CHAR(1) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fenable CHAR(1) DEFAULT '0', fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
  fmasterid BIGINT DEFAULT 0, frulepurpose VARCHAR(50) DEFAULT ' ', fruletype VARCHAR(50) DEFAULT ' ', forgid BIGINT DEFAULT 0, fitemid BIGINT DEFAULT 0);
CREATE TABLE t_tccit_other_rule_l (fpkid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, flocaleid VARCHAR(20) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_tccit_year_rule (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) DEFAULT ' ', fstatus CHAR(1) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fenable CHAR(1) DEFAULT '0', fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
  fmasterid BIGINT DEFAULT 0, fruletype VARCHAR(50) DEFAULT ' ', forgid BIGINT DEFAULT 0, fitemid BIGINT DEFAULT 0,
  ftype VARCHAR(50) DEFAULT ' ', fitemtype VARCHAR(50) DEFAULT ' ', fspap VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_tccit_year_rule_l (fpkid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, flocaleid VARCHAR(20) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_tccit_standbook_items (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fstatus CHAR(1) DEFAULT ' ',
  fcreatorid BIGINT DEFAULT 0, fmodifierid BIGINT DEFAULT 0, fenable CHAR(1) DEFAULT '0', fcreatetime TIMESTAMP, fmodifytime TIMESTAMP,
  fmasterid BIGINT DEFAULT 0, fruletype VARCHAR(50) DEFAULT ' ', forgid BIGINT DEFAULT 0, fstandingbooks BIGINT DEFAULT 0);
CREATE TABLE t_tccit_standbook_items_l (fpkid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, flocaleid VARCHAR(20) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ');

-- share plans (new) and sharing plans (old)
CREATE TABLE t_tccit_sbx_shareplan (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', fstatus CHAR(1) DEFAULT ' ',
  fenable CHAR(1) DEFAULT '0', fcreateorgid BIGINT DEFAULT 0, fautoshar CHAR(1) DEFAULT '0', fcreatetime TIMESTAMP, fcoderuletype VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_tccit_sbx_shareplan_l (fpkid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, flocaleid VARCHAR(20) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_tccit_shareplan_org (fentryid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0, forg BIGINT DEFAULT 0);
CREATE TABLE t_tccit_shareplan_rule (fentryid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, fseq INT DEFAULT 0, frule BIGINT DEFAULT 0, ftype VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_tccit_sharing_edit (fid BIGINT PRIMARY KEY, fplanname VARCHAR(255) DEFAULT ' ', forgid BIGINT DEFAULT 0, fsharetype VARCHAR(50) DEFAULT ' ');
CREATE TABLE t_tccit_sharing (fentryid BIGINT PRIMARY KEY, fid BIGINT DEFAULT 0, fautoshar CHAR(1) DEFAULT '0', fcreatetime TIMESTAMP);
CREATE TABLE t_tccit_sharing_l (fpkid BIGINT PRIMARY KEY, fentryid BIGINT DEFAULT 0, flocaleid VARCHAR(20) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ');
CREATE TABLE t_tccit_sharing_orgs (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT DEFAULT 0, fseq INT DEFAULT 0, forgid BIGINT DEFAULT 0);
CREATE TABLE t_tccit_sharing_rules (fdetailid BIGINT PRIMARY KEY, fentryid BIGINT DEFAULT 0, fseq INT DEFAULT 0, fruleid BIGINT DEFAULT 0, ftype VARCHAR(50) DEFAULT ' ');

-- tax main data and tax orgs (AppParamsUpgradeService)
CREATE TABLE t_tctb_tax_main (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0, fbillstatus CHAR(1) DEFAULT ' ');
CREATE TABLE t_tctb_categoryinfo (fentryid BIGINT AUTO_INCREMENT PRIMARY KEY, fid BIGINT DEFAULT 0, ftaxtype VARCHAR(50) DEFAULT ' ', fenable CHAR(1) DEFAULT '0');
CREATE TABLE t_bastax_taxorg (fid BIGINT PRIMARY KEY, forgid BIGINT DEFAULT 0);
CREATE TABLE t_bastax_taxorg_entity (fentryid BIGINT AUTO_INCREMENT PRIMARY KEY, fid BIGINT DEFAULT 0, fistaxpayer CHAR(1) DEFAULT '0', fstatus CHAR(1) DEFAULT '0');

-- report row mappings (YearDraftSummaryUpgradeService)
CREATE TABLE t_tpo_rowcol_mapping (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100) DEFAULT ' ');
CREATE TABLE t_tpo_row_mapping (fentryid BIGINT AUTO_INCREMENT PRIMARY KEY, fid BIGINT DEFAULT 0, frow VARCHAR(100) DEFAULT ' ', frowname VARCHAR(255) DEFAULT ' ');

-- annual draft summary tables (YearDraftSummaryUpgradeService; aliases from their metadata)
CREATE TABLE t_tccit_insurance_summary (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(50) DEFAULT ' ', forgid BIGINT DEFAULT 0, fskssqq TIMESTAMP, fskssqz TIMESTAMP,
  fewblxh VARCHAR(50) DEFAULT ' ', fewblname VARCHAR(255) DEFAULT ' ', fitemtype VARCHAR(50) DEFAULT ' ', famount DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_tccit_deduct_other_sum (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(50) DEFAULT ' ', forgid BIGINT DEFAULT 0, fskssqq TIMESTAMP, fskssqz TIMESTAMP,
  fewblxh VARCHAR(50) DEFAULT ' ', fewblname VARCHAR(255) DEFAULT ' ', fitemno VARCHAR(50) DEFAULT ' ', fname VARCHAR(255) DEFAULT ' ', famount DECIMAL(23,10) DEFAULT 0,
  fitemtype VARCHAR(50) DEFAULT ' ', fruleid BIGINT DEFAULT 0, fzzje DECIMAL(23,10) DEFAULT 0, fssje DECIMAL(23,10) DEFAULT 0, fnstzje DECIMAL(23,10) DEFAULT 0);
CREATE TABLE t_tccit_soft_ic_summary (fid BIGINT PRIMARY KEY, fsbbid VARCHAR(50) DEFAULT ' ', forgid BIGINT DEFAULT 0, fskssqq TIMESTAMP, fskssqz TIMESTAMP,
  fewblxh VARCHAR(50) DEFAULT ' ', fewblname VARCHAR(255) DEFAULT ' ', famount DECIMAL(23,10) DEFAULT 0, fsyyhzc VARCHAR(50) DEFAULT ' ');
