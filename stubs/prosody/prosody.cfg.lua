-- Stand-in chat server for runs and tests: Debian's Prosody on 127.0.0.1:15222, domain gmail.com,
-- no TLS. start.sh fills in @RUN@, its scratch folder. The sign-in check is Prosody's own.
run_as_root = true
pidfile = "@RUN@/prosody.pid"
data_path = "@RUN@/data"
certificates = "@RUN@/certs"
log = { info = "@RUN@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 15222 }
modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "posix"; }
modules_disabled = { "s2s", "s2s_auth_certs", "offline" }
authentication = "internal_hashed"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = false
VirtualHost "gmail.com"
