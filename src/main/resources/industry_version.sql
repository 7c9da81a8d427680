-- Meta database tables read by IndustryVersionService; safe to apply again.
create table if not exists t_bas_industry_version (
    fid bigint primary key,
    fproductnumber varchar(100),
    fproductname varchar(200),
    fversion varchar(50),
    ffullversion varchar(100),
    fisv varchar(100),
    fupgradetime timestamp,
    fproducttype varchar(50)
);

create table if not exists t_bas_versioncaption (
    fid bigint,
    fproductname varchar(200),
    fcaption varchar(200)
);
