-- trxlog: one row per send (SmartContentLogger inserts it, the update sets status C or E and remark)
create table if not exists trxlog (
	keyid varchar primary key,
	curtime bigint,
	trxtime bigint,
	edittime timestamp,
	caller varchar,
	sender varchar,
	owner varchar,
	process varchar,
	attachs varchar,
	refer varchar,
	note varchar,
	contents varchar,
	status varchar default 'R',
	remark varchar
);
-- tmpl: form bodies read by <body template="..." section="..."/>
create table if not exists tmpl (
	template varchar primary key,
	contents varchar
);
