-- Prosody configuration for the XMPP server that the im channel talks to on this machine
-- (Debian's prosody; not part of Back end). Run from the project root: data and pid go to
-- stubs/prosody/data, which must exist (mkdir -p stubs/prosody/data).
-- Register:  prosodyctl --config stubs/prosody.cfg.lua register smart localhost smartpass
-- Start:     prosody --config stubs/prosody.cfg.lua
run_as_root = true
prosody_user = "root"
data_path = "stubs/prosody/data"
pidfile = "prosody.pid"
certificates = "."
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "disco"; "roster"; "saslauth"; "ping"; "offline" }
modules_disabled = { "s2s" }
authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
log = { info = "*console" }
VirtualHost "localhost"
