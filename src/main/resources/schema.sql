-- Applied at every start; each statement leaves existing tables and rows alone.
CREATE OR REPLACE FUNCTION dateof(timestamptz) RETURNS timestamptz AS 'SELECT $1' LANGUAGE sql IMMUTABLE;

-- password: SHA-256 of the password, as lowercase hex
CREATE TABLE IF NOT EXISTS iam_account (id text PRIMARY KEY, nickname text UNIQUE NOT NULL, password text NOT NULL);

CREATE TABLE IF NOT EXISTS art_upload (id text PRIMARY KEY, filehash text, filename text, id_domain text, id_owner text, pubdate text);
CREATE TABLE IF NOT EXISTS art_permissions (id_artifact text, id_account text, perms text, created timestamptz, updated timestamptz);
CREATE TABLE IF NOT EXISTS shp_policy (id text PRIMARY KEY, description text, id_resource text, id_role text, perms text,
    created timestamptz, updated timestamptz);

-- content of the services.joc writer and reader, keyed by domain, tag and code
CREATE TABLE IF NOT EXISTS joc_content (id text PRIMARY KEY, domain text, code text, tag text, content text, id_owner text,
    created text);

CREATE TABLE IF NOT EXISTS dom_domain (id text PRIMARY KEY, domain text, id_owner text, created text);
-- id: the domain and the subdomain, as domain:subdomain, so that each domain keeps its own subdomains
CREATE TABLE IF NOT EXISTS dom_subdomain (id text PRIMARY KEY, domain text, ip text, created text);
ALTER TABLE dom_subdomain ADD COLUMN IF NOT EXISTS subdomain text;
CREATE TABLE IF NOT EXISTS dom_cert_validity (id text PRIMARY KEY, host text, port text, fingerprint text, d_from text, d_to text,
    d_delta text, created text);
CREATE TABLE IF NOT EXISTS dom_spf (id text PRIMARY KEY, spfrec text, created text);
CREATE TABLE IF NOT EXISTS dom_dmarc (id text PRIMARY KEY, adkim text, aspf text, fo text, p text, pct text, rf text, ri text,
    rua text, ruf text, sp text, v text, created text);

-- id: SHA-256 of the feed's URL, of the entry's link
CREATE TABLE IF NOT EXISTS feed_resource (id text PRIMARY KEY, title text, link text, type text, created text);
CREATE TABLE IF NOT EXISTS feed_entry (id text PRIMARY KEY, id_resource text, created text, title text, description text, link text);
