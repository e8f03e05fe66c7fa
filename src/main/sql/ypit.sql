-- The database that login and Register use.
CREATE DATABASE IF NOT EXISTS ypit;
USE ypit;
CREATE TABLE IF NOT EXISTS members (
    user VARCHAR(255) NOT NULL,
    email VARCHAR(255) NOT NULL,
    pass VARCHAR(255) NOT NULL
);
