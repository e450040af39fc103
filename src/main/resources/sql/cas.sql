create table if not exists t_cas_payinfoentry (fentryid bigint primary key, fid bigint, fpaystatus varchar(1), flastmodifytime timestamp);
