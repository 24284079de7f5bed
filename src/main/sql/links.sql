CREATE TABLE IF NOT EXISTS link (
    id         integer PRIMARY KEY,
    title      text,
    url        text,
    comment    text,
    lastupdate timestamp
);
