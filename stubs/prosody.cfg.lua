-- Prosody configuration for the XMPP server that the im channel talks to on this machine
-- (Debian's prosody; not part of Back end). Run from the project root: data and pid go to
-- stubs/prosody/data, which must exist (mkdir -p stubs/prosody/data).
-- Certificate: a self-signed one for localhost in stubs/prosody/data (localhost.key, localhost.crt),
-- whose truststore.p12 the clients trust (README, SmartLinkManagerTest).
-- Register:  prosodyctl --config stubs/prosody.cfg.lua register smart localhost smartpass
-- Start:     prosody --config stubs/prosody.cfg.lua
run_as_root = true
prosody_user = "root"
data_path = "stubs/prosody/data"
pidfile = "prosody.pid"
certificates = "."
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "disco"; "roster"; "saslauth"; "tls"; "ping"; "offline" }
modules_disabled = { "s2s" }
authentication = "internal_plain"
c2s_require_encryption = true
ssl = { key = "prosody/data/localhost.key"; certificate = "prosody/data/localhost.crt"; }
log = { info = "*console" }
VirtualHost "localhost"
