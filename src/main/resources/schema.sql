-- Tables read and written by MarketingCampaignPreSend, and the messages table that
-- ITMDBAccessEJB.getErrorString reads. Loading it drops and re-creates them, empty.
drop table if exists mktg_campaign, mktg_campaign_det, mailing_list_det, mktg_campaign_log, mail_format, users, messages;

create table mktg_campaign (
	campaign_id       varchar(20) primary key,
	campaign_template varchar(20),
	batch_count       integer
);

create table mktg_campaign_det (
	campaign_id  varchar(20),
	mailing_list varchar(20)
);

create table mailing_list_det (
	mail_list_id varchar(20),
	email_id     varchar(100)
);

create table mktg_campaign_log (
	campaign_id varchar(20),
	email_id    varchar(100),
	status      char(1),
	status_date date,
	err_msg     text
);

-- body_text is the path of the HTML file used as the mail body
create table mail_format (
	format_code varchar(20) primary key,
	subject     varchar(200),
	body_text   varchar(500)
);

create table users (
	code     varchar(10) primary key,
	email_id varchar(100)
);

create table messages (
	msg_no   varchar(10) primary key,
	msg_type char(1),
	msg_str  varchar(200)
);

insert into messages (msg_no, msg_type, msg_str) values
	('NMAILIST',   'E', 'The campaign''s mailing list has no email address'),
	('NULEMAILID', 'E', 'The user has no email id'),
	('VTMAILSUCC', 'M', 'Mail sent successfully'),
	('MAILFAILED', 'E', 'Mail could not be sent');
