CREATE TABLE IF NOT EXISTS chat (
    id              uuid PRIMARY KEY,
    type            varchar(32) NOT NULL,
    tenant_id       uuid NOT NULL,
    title           text,
    icon_id         uuid,
    last_message_id uuid,
    sort_date       timestamptz NOT NULL,
    sync_date       timestamptz NOT NULL,
    created_at      timestamptz,
    updated_at      timestamptz
);
CREATE INDEX IF NOT EXISTS chat_tenant_id_sort_date_idx ON chat (tenant_id, sort_date);

CREATE TABLE IF NOT EXISTS chat_deletion (
    chat_id    uuid PRIMARY KEY,
    deleted_by text NOT NULL,
    created_at timestamptz NOT NULL
);

CREATE TABLE IF NOT EXISTS chat_participant (
    chat_id         uuid NOT NULL,
    participant_id  text NOT NULL,
    permission_type varchar(32) NOT NULL,
    created_at      timestamptz,
    updated_at      timestamptz,
    PRIMARY KEY (chat_id, participant_id)
);
CREATE INDEX IF NOT EXISTS chat_participant_participant_id_idx ON chat_participant (participant_id);

CREATE TABLE IF NOT EXISTS deleted_chat_participant (
    chat_id         uuid NOT NULL,
    participant_id  text NOT NULL,
    permission_type varchar(32) NOT NULL,
    created_at      timestamptz,
    updated_at      timestamptz,
    PRIMARY KEY (chat_id, participant_id)
);

CREATE TABLE IF NOT EXISTS chat_message (
    id               uuid PRIMARY KEY,
    chat_id          uuid NOT NULL,
    message          text,
    message_type     varchar(32) NOT NULL,
    author           text NOT NULL,
    payload          text,
    cited_message_id uuid,
    edited_at        timestamptz,
    created_at       timestamptz,
    updated_at       timestamptz
);
CREATE INDEX IF NOT EXISTS chat_message_chat_id_created_at_idx ON chat_message (chat_id, created_at);

CREATE TABLE IF NOT EXISTS chat_message_attachment (
    id              uuid PRIMARY KEY,
    chat_message_id uuid NOT NULL,
    document_id     uuid NOT NULL,
    version_id      uuid NOT NULL,
    file_name       text NOT NULL,
    mime_type       text NOT NULL,
    size            bigint NOT NULL,
    height          integer,
    width           integer,
    author_id       text NOT NULL,
    created_at      timestamptz,
    updated_at      timestamptz
);
CREATE INDEX IF NOT EXISTS chat_message_attachment_chat_message_id_idx ON chat_message_attachment (chat_message_id);

CREATE TABLE IF NOT EXISTS person_mention (
    id              uuid PRIMARY KEY,
    chat_message_id uuid NOT NULL,
    profile_id      text NOT NULL,
    name            text NOT NULL,
    created_at      timestamptz,
    updated_at      timestamptz
);
CREATE INDEX IF NOT EXISTS person_mention_chat_message_id_idx ON person_mention (chat_message_id);

CREATE TABLE IF NOT EXISTS chat_message_reaction (
    message_id uuid NOT NULL,
    profile_id text NOT NULL,
    reaction   text NOT NULL,
    created_at timestamptz,
    updated_at timestamptz,
    PRIMARY KEY (message_id, profile_id)
);

CREATE TABLE IF NOT EXISTS removed_message_reaction_for_sync (
    message_id uuid NOT NULL,
    profile_id text NOT NULL,
    created_at timestamptz,
    updated_at timestamptz,
    PRIMARY KEY (message_id, profile_id)
);

CREATE TABLE IF NOT EXISTS removed_participant_profile_for_sync (
    id         uuid PRIMARY KEY,
    profile_id text NOT NULL,
    chat_id    uuid NOT NULL,
    created_at timestamptz,
    updated_at timestamptz
);

CREATE TABLE IF NOT EXISTS chat_settings (
    chat_id    uuid NOT NULL,
    profile_id text NOT NULL,
    muted      boolean NOT NULL,
    created_at timestamptz,
    updated_at timestamptz,
    PRIMARY KEY (chat_id, profile_id)
);

CREATE TABLE IF NOT EXISTS chat_read_date (
    chat_id          uuid NOT NULL,
    profile_id       bigint NOT NULL,
    read_date        timestamptz,
    marked_as_unread boolean NOT NULL DEFAULT false,
    PRIMARY KEY (chat_id, profile_id)
);
-- when the read state last changed, for the incremental sync; added to tables made before it was recorded
ALTER TABLE chat_read_date ADD COLUMN IF NOT EXISTS created_at timestamptz, ADD COLUMN IF NOT EXISTS updated_at timestamptz;

CREATE TABLE IF NOT EXISTS mail_settings (
    profile_id text PRIMARY KEY,
    created_at timestamptz,
    updated_at timestamptz
);

CREATE TABLE IF NOT EXISTS profile (
    id         text PRIMARY KEY,
    tenant_id  uuid NOT NULL,
    first_name text NOT NULL,
    last_name  text NOT NULL,
    active     boolean NOT NULL,
    blocked    boolean NOT NULL,
    deleted    boolean NOT NULL,
    created_at timestamptz,
    updated_at timestamptz
);

CREATE TABLE IF NOT EXISTS user_group (
    id                        text PRIMARY KEY,
    tenant_id                 uuid NOT NULL,
    name                      text NOT NULL,
    is_all_tenant_users_group boolean NOT NULL,
    created_at                timestamptz,
    updated_at                timestamptz
);

CREATE TABLE IF NOT EXISTS user_group_member (
    group_id   text NOT NULL,
    profile_id text NOT NULL,
    created_at timestamptz,
    updated_at timestamptz,
    PRIMARY KEY (group_id, profile_id)
);
CREATE INDEX IF NOT EXISTS user_group_member_profile_id_idx ON user_group_member (profile_id);

CREATE TABLE IF NOT EXISTS mobile_push_token (
    token              text NOT NULL,
    mobile_platform    varchar(32) NOT NULL,
    public_key         text,
    profile_id         text NOT NULL,
    tenant_id          uuid,
    locale             varchar(64) NOT NULL,
    ios_silence_alerts boolean NOT NULL,
    created_at         timestamptz,
    updated_at         timestamptz,
    PRIMARY KEY (token, mobile_platform)
);
CREATE INDEX IF NOT EXISTS mobile_push_token_profile_id_idx ON mobile_push_token (profile_id);

-- the author of system messages about deleted users and groups (ProfileId.DELETED_USER); every message author must be a profile
INSERT INTO profile (id, tenant_id, first_name, last_name, active, blocked, deleted, created_at, updated_at)
VALUES ('PROFILE,-1', '00000000-0000-0000-0000-000000000000', 'Deleted', 'User', false, false, true, now(), now())
ON CONFLICT (id) DO NOTHING;
