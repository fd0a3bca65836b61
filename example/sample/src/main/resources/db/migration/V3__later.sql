CREATE TABLE later_table (id INT);
