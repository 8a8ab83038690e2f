-- Tables of the print module (H2). Field x is column fx.
CREATE TABLE IF NOT EXISTS t_svc_printmeta (
  fid VARCHAR(64) NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100),
  fname VARCHAR(255),
  fdata CLOB,
  fstplid VARCHAR(64),
  ftpltype VARCHAR(10) DEFAULT '0',
  fisv VARCHAR(64),
  fformid VARCHAR(100),
  fentityid VARCHAR(100),
  ftype VARCHAR(50),
  fenable VARCHAR(10) DEFAULT '1',
  fcreatorid BIGINT,
  fcreatetime TIMESTAMP,
  fmodifierid BIGINT,
  fmodifytime TIMESTAMP,
  fmodify_v BIGINT
);
CREATE TABLE IF NOT EXISTS t_svc_printmeta_l (
  fpkid VARCHAR(64) DEFAULT RANDOM_UUID() NOT NULL PRIMARY KEY,
  fid VARCHAR(64) NOT NULL,
  flocaleid VARCHAR(20) NOT NULL,
  fname VARCHAR(255),
  fdata CLOB,
  CONSTRAINT uk_printmeta_l UNIQUE (fid, flocaleid)
);
CREATE TABLE IF NOT EXISTS t_bas_printtplinfo (
  fid BIGINT NOT NULL PRIMARY KEY,
  fprinttplid VARCHAR(64),
  fbillformid VARCHAR(100),
  fnumber VARCHAR(100),
  fname VARCHAR(255),
  fenable VARCHAR(10),
  ftype VARCHAR(10),
  fcreateorg BIGINT,
  fcreatorid BIGINT,
  fcreatetime TIMESTAMP,
  fmodifierid BIGINT,
  fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_bas_printtplinfo_l (
  fpkid VARCHAR(64) DEFAULT RANDOM_UUID() NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid VARCHAR(20) NOT NULL,
  fname VARCHAR(255),
  CONSTRAINT uk_printtplinfo_l UNIQUE (fid, flocaleid)
);
CREATE TABLE IF NOT EXISTS t_svc_printresource (
  fid BIGINT NOT NULL PRIMARY KEY,
  filename VARCHAR(255),
  filetype VARCHAR(50),
  ftype VARCHAR(10),
  filesize BIGINT,
  fprinttplid VARCHAR(64),
  fpowerscope VARCHAR(50),
  fcreatorid BIGINT,
  fcreatetime TIMESTAMP,
  furl VARCHAR(1000),
  fdata BLOB
);
CREATE TABLE IF NOT EXISTS t_svc_prtfont (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbillno VARCHAR(100),
  fnumber VARCHAR(255),
  fname VARCHAR(255),
  falias VARCHAR(255),
  fsource VARCHAR(10) DEFAULT '2',
  ftenantid VARCHAR(100),
  frcid VARCHAR(64),
  fbillstatus VARCHAR(10) DEFAULT 'A',
  fisdefault CHAR(1) DEFAULT '0',
  fordernum INT DEFAULT 0,
  fcreatorid BIGINT,
  fcreatetime TIMESTAMP,
  fmodifierid BIGINT,
  fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_svc_prtfont_l (
  fpkid VARCHAR(64) DEFAULT RANDOM_UUID() NOT NULL PRIMARY KEY,
  fid BIGINT NOT NULL,
  flocaleid VARCHAR(20) NOT NULL,
  fname VARCHAR(255),
  CONSTRAINT uk_prtfont_l UNIQUE (fid, flocaleid)
);
CREATE TABLE IF NOT EXISTS t_svc_printcondition (
  fid BIGINT NOT NULL PRIMARY KEY,
  fbillformid VARCHAR(100) NOT NULL,
  fcondition CLOB,
  fprintsteptask CHAR(1) DEFAULT '0',
  fistrueescape CHAR(1) DEFAULT '0'
);
CREATE TABLE IF NOT EXISTS t_svc_printlibrary (
  fid VARCHAR(64) NOT NULL PRIMARY KEY,
  fnumber VARCHAR(100),
  fname VARCHAR(255),
  fdata CLOB,
  ftpltype VARCHAR(10) DEFAULT '0',
  fisv VARCHAR(64),
  fenable VARCHAR(10) DEFAULT '1',
  fcreatorid BIGINT,
  fcreatetime TIMESTAMP,
  fmodifierid BIGINT,
  fmodifytime TIMESTAMP,
  fmodify_v BIGINT
);
CREATE TABLE IF NOT EXISTS t_svc_printlibrary_l (
  fpkid VARCHAR(64) DEFAULT RANDOM_UUID() NOT NULL PRIMARY KEY,
  fid VARCHAR(64) NOT NULL,
  flocaleid VARCHAR(20) NOT NULL,
  fname VARCHAR(255),
  fdata CLOB,
  CONSTRAINT uk_printlibrary_l UNIQUE (fid, flocaleid)
);
