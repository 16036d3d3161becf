-- Stand-in for the archive's corpus structure database (outside code): one table of nodes.
-- node_type: 2 corpus, 1 session, 8 annotation file. vpath: the path of the node's ancestors,
-- '' for the root. format: a file's MIME type; url: its file path. readers: comma-separated
-- user ids that may read the node, with the special ids everybody and anyAuthenticatedUser.
DROP TABLE IF EXISTS corpusnodes;
CREATE TABLE corpusnodes (
    node_id   TEXT PRIMARY KEY,
    node_type INTEGER NOT NULL,
    vpath     TEXT NOT NULL,
    format    TEXT,
    url       TEXT,
    readers   TEXT
);
