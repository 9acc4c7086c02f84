-- The audit database, its user and the tables the audit's SQL uses. Run as root:
--   mariadb < config/schema.sql
-- Quartz's own tables are applied after it, from the quartz jar's tables_mysql_innodb.sql.
CREATE DATABASE IF NOT EXISTS `fnseek` DEFAULT CHARACTER SET utf8mb4;

CREATE USER IF NOT EXISTS 'fnseek'@'localhost' IDENTIFIED BY 'fnseek-audit';
CREATE USER IF NOT EXISTS 'fnseek'@'127.0.0.1' IDENTIFIED BY 'fnseek-audit';
CREATE USER IF NOT EXISTS 'fnseek'@'::1' IDENTIFIED BY 'fnseek-audit';
GRANT ALL PRIVILEGES ON `fnseek`.* TO 'fnseek'@'localhost', 'fnseek'@'127.0.0.1', 'fnseek'@'::1';

USE `fnseek`;

-- One row per audit, written by whoever submits the audit job.
CREATE TABLE IF NOT EXISTS `fns_audits` (
  `audit_id` varchar(50) NOT NULL,
  `submitter_email` varchar(255) DEFAULT NULL,
  `constraints_json` text,
  PRIMARY KEY (`audit_id`)
) ENGINE=InnoDB;

-- Crawls handed to the crawler workers; a worker sets start_time when it takes one.
CREATE TABLE IF NOT EXISTS `fns_active_crawls` (
  `crawl_id` varchar(50) NOT NULL,
  `audit_id` varchar(50) DEFAULT NULL,
  `url` text,
  `entry_time` datetime(3) DEFAULT NULL,
  `start_time` datetime(3) DEFAULT NULL,
  `time_constraint_json` text,
  PRIMARY KEY (`crawl_id`),
  KEY `audit_index` (`audit_id`)
) ENGINE=InnoDB;

-- Job instance ids already processed.
CREATE TABLE IF NOT EXISTS `audit_idempotent` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `instance_id` varchar(50) DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `instance_index` (`instance_id`)
) ENGINE=InnoDB;
