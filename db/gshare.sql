-- The GShare database: every table and column that
-- cn.gd.seismology.liss.server.db.GShareDataModule reads and writes.
-- Load it once (the database named in run/server/GShare.properties):
--   mariadb -h 127.0.0.1 -P 3306 -u root < db/gshare.sql
--
-- Times are DATETIME without fractions: the code keeps the sub-second part in the *_ns
-- columns and adds it back on reading, so the whole-second column must drop it.
-- STATION (location results) and station (addStationProfile) are two tables: table names
-- are case-sensitive here (lower_case_table_names=0, the default on Linux).

CREATE DATABASE IF NOT EXISTS gshare CHARACTER SET utf8mb4;
USE gshare;

-- location results: add(XmlLocation, String, Result)

CREATE TABLE IF NOT EXISTS NETWORK (
    Cata_id     VARCHAR(40),
    Code        VARCHAR(10),
    Cname       VARCHAR(80),
    Sname       VARCHAR(40)
);

CREATE TABLE IF NOT EXISTS VELMODEL (
    Cata_id     VARCHAR(40),
    Net         VARCHAR(10),
    Vp_vs       DOUBLE,
    Layer_num   INT,
    Thickness1  DOUBLE, Vel_p1  DOUBLE,
    Thickness2  DOUBLE, Vel_p2  DOUBLE,
    Thickness3  DOUBLE, Vel_p3  DOUBLE,
    Thickness4  DOUBLE, Vel_p4  DOUBLE,
    Thickness5  DOUBLE, Vel_p5  DOUBLE,
    Thickness6  DOUBLE, Vel_p6  DOUBLE,
    Thickness7  DOUBLE, Vel_p7  DOUBLE,
    Thickness8  DOUBLE, Vel_p8  DOUBLE,
    Thickness9  DOUBLE, Vel_p9  DOUBLE,
    Thickness10 DOUBLE, Vel_p10 DOUBLE
);

CREATE TABLE IF NOT EXISTS STATION (
    Cata_id         VARCHAR(40),
    Net             VARCHAR(10),
    Code            VARCHAR(10),
    Cname           VARCHAR(80),
    Sname           VARCHAR(40),
    Sta_type        VARCHAR(20),
    Lat             DOUBLE,
    Lon             DOUBLE,
    Coordsys        VARCHAR(20),
    Elev            DOUBLE,
    MType           VARCHAR(40),
    TransmitType    VARCHAR(40),
    P_travtime_corr DOUBLE,
    S_travtime_corr DOUBLE,
    Mag_corr        DOUBLE,
    Ondate          DATE,
    Offdate         DATE,
    Comment         VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS MESSAGE (
    Cata_id      VARCHAR(40),
    Message_type INT,
    Network      VARCHAR(10),
    Node_name    VARCHAR(80),
    Send_time    DATETIME,
    Receive_time DATETIME
);

CREATE TABLE IF NOT EXISTS CATALOG (
    Cata_id        VARCHAR(40),
    Event_id       VARCHAR(40),
    Operator       VARCHAR(40),
    Save_time      DATETIME,
    Eq_type        VARCHAR(20),
    O_time         DATETIME,
    O_time_ns      INT,
    Lat            DOUBLE,
    Lon            DOUBLE,
    Depth          DOUBLE,
    Ml             DOUBLE,
    Ms             DOUBLE,
    Md             DOUBLE,
    Mb             DOUBLE,
    mmB            DOUBLE,
    Mw             DOUBLE,
    M              DOUBLE,
    Dmin           DOUBLE,
    Gap_azi        DOUBLE,
    Rms            DOUBLE,
    Erh            DOUBLE,
    Erz            DOUBLE,
    Qloc           VARCHAR(10),
    Qnet           VARCHAR(10),
    Qcom           VARCHAR(10),
    Sum_stn        INT,
    Used_stn       INT,
    Sum_pha        INT,
    Used_pha       INT,
    Explosion_flag CHAR(1),
    Epic_id        VARCHAR(40),
    Source_id      VARCHAR(40),
    Location_cname VARCHAR(80)
);

CREATE TABLE IF NOT EXISTS PHASE (
    Cata_id       VARCHAR(40),
    Net           VARCHAR(10),
    Sta_code      VARCHAR(10),
    Loc_id        VARCHAR(10),
    Chan_code     VARCHAR(10),
    Rec_type      VARCHAR(10),
    Phase_name    VARCHAR(20),
    Phase_time    DATETIME,
    Phase_time_ns INT,
    Amp_type      VARCHAR(10),
    Amp           DOUBLE,
    Period        DOUBLE,
    Weight        INT,
    Source_id     VARCHAR(40),
    Clarity       VARCHAR(10),
    Wsign         VARCHAR(10),
    Resi          DOUBLE,
    Ml            DOUBLE,
    Ms            DOUBLE,
    Md            DOUBLE,
    Mb            DOUBLE,
    mmB           DOUBLE,
    Mw            DOUBLE
);

-- events, catalogues, phases and waveforms of event processing

CREATE TABLE IF NOT EXISTS eventinf (
    event_id   VARCHAR(40),
    event_name VARCHAR(80),
    start_time DATETIME,
    end_time   DATETIME
);

CREATE TABLE IF NOT EXISTS catainf (
    cata_id          VARCHAR(40),
    event_id         VARCHAR(40),
    operator         VARCHAR(40),
    save_time        DATETIME,
    seismic_begin    DATETIME,
    seismic_begin_ns INT,
    lat              DOUBLE,
    lon              DOUBLE,
    Ml               DOUBLE,
    Ms               DOUBLE,
    Md               DOUBLE,
    Mb               DOUBLE,
    mmB              DOUBLE,
    Mm               DOUBLE,
    depth            DOUBLE,
    distance         DOUBLE,
    S_P              DOUBLE,
    accuracy         DOUBLE,
    used_stn         INT,
    used_pha         INT,
    azimuth          DOUBLE,
    explosion        VARCHAR(20),
    rec_resource     INT,
    epic_id          VARCHAR(40),
    location         VARCHAR(80),
    orgin_id         VARCHAR(40),
    dep_accuracy     DOUBLE,
    dis_accuracy     DOUBLE,
    comment          VARCHAR(255),
    report           CHAR(1)
);

CREATE TABLE IF NOT EXISTS phaseinf (
    cata_id       VARCHAR(40),
    net           VARCHAR(10),
    sta           VARCHAR(10),
    loc_id        VARCHAR(10),
    chan          VARCHAR(10),
    rec_type      CHAR(1),
    pha_type      VARCHAR(4),
    phase_name    VARCHAR(20),
    phase_time    DATETIME,
    phase_time_ns INT,
    azimuth       DOUBLE,
    amp_type      VARCHAR(4),
    amp           DOUBLE,
    period        DOUBLE,
    wave_type     CHAR(1),
    weight        INT,
    orgin_id      INT,
    clarity       VARCHAR(10),
    wsign         VARCHAR(10)
);

CREATE TABLE IF NOT EXISTS waveform (
    event_id      VARCHAR(40),
    net           VARCHAR(10),
    sta           VARCHAR(10),
    loc_id        VARCHAR(10),
    chan          VARCHAR(10),
    serial_number VARCHAR(6),
    srate         DOUBLE,
    nsamples      INT,
    start_time    DATETIME,
    start_time_ns INT,
    end_time      DATETIME,
    end_time_ns   INT,
    waveform      BLOB
);

CREATE TABLE IF NOT EXISTS station (
    net         VARCHAR(10),
    sta         VARCHAR(10),
    lat         DOUBLE,
    lon         DOUBLE,
    elev        DOUBLE,
    num_chan    INT,
    sta_name    VARCHAR(80),
    start_time  DATETIME,
    end_time    DATETIME,
    description VARCHAR(255)
);
