-- a broken migration: the table does not exist
INSERT INTO payments VALUES (1);
