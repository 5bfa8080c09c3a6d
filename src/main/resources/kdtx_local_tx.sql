create table if not exists kdtx_local_tx (
    xid varchar(64) not null,
    seq int not null,
    cloud_id varchar(64),
    app_id varchar(64),
    resource varchar(255),
    scene_code varchar(255),
    branch_code varchar(255),
    biz_id varchar(2000),
    tx_type varchar(8),
    params varbinary,
    primary key (xid, seq)
);
