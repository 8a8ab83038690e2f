-- Tables of the host stand-in (H2): user settings and permission grants.
CREATE TABLE IF NOT EXISTS t_host_usersetting (
  fuserid BIGINT NOT NULL,
  fkey VARCHAR(200) NOT NULL,
  fvalue CLOB,
  PRIMARY KEY (fuserid, fkey)
);
CREATE TABLE IF NOT EXISTS t_host_permgrant (
  fuserid BIGINT NOT NULL,
  fentity VARCHAR(100) NOT NULL,
  fpermitem VARCHAR(100) NOT NULL,
  forgid BIGINT DEFAULT -1 NOT NULL,
  PRIMARY KEY (fuserid, fentity, fpermitem, forgid)
);
