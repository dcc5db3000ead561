#!/bin/sh
# Stand-in gateway PKI (stubs/ only; the real gateway's certificates can't be had).
# Run once from stubs/keys: makes root CA, intermediate CA (also signs the client
# certificates of activation), the server certificate for the three gateway names,
# and a separate self-signed certificate; all valid twenty years. Keyid-only AKI/SKI;
# it starts over while any key id holds byte 0x20 (PinningTrustManager compares the
# bytes after the first 0x20 only). Copies the pins into src/main/res/raw.
set -e
cd "$(dirname "$0")"
DAYS=7305
cat > ext.cnf <<'CNF'
[root]
basicConstraints=critical,CA:TRUE
keyUsage=critical,keyCertSign,cRLSign
subjectKeyIdentifier=hash
authorityKeyIdentifier=keyid
[inter]
basicConstraints=critical,CA:TRUE,pathlen:0
keyUsage=critical,keyCertSign,cRLSign,digitalSignature
subjectKeyIdentifier=hash
authorityKeyIdentifier=keyid
subjectAltName=DNS:*.paygateway.example
[leaf]
basicConstraints=critical,CA:FALSE
keyUsage=critical,digitalSignature,keyEncipherment
extendedKeyUsage=serverAuth
subjectKeyIdentifier=hash
authorityKeyIdentifier=keyid
subjectAltName=DNS:pro.paygateway.example,DNS:m.paygateway.example,DNS:ws.paygateway.example,DNS:protest.paygateway.example
CNF
keyids() { for c in root inter server; do
  openssl x509 -in $c.pem -noout -ext subjectKeyIdentifier,authorityKeyIdentifier | grep -o '[0-9A-F][0-9A-F]:[0-9A-F:]*'; done; }
while :; do
  openssl req -x509 -newkey rsa:2048 -nodes -keyout root.key -out root.pem -days $DAYS -sha256 \
    -subj "/O=Paygateway Stand-in/CN=Paygateway Stand-in Root CA" -extensions root -config ext.cnf 2>/dev/null
  openssl req -new -newkey rsa:2048 -nodes -keyout inter.key -out inter.csr \
    -subj "/O=Paygateway Stand-in/OU=Intermediate CA/CN=*.paygateway.example" 2>/dev/null
  openssl x509 -req -in inter.csr -CA root.pem -CAkey root.key -set_serial 0x$(openssl rand -hex 8) \
    -days $DAYS -sha256 -extfile ext.cnf -extensions inter -out inter.pem 2>/dev/null
  openssl req -new -newkey rsa:2048 -nodes -keyout server.key -out server.csr \
    -subj "/O=Paygateway Stand-in/CN=pro.paygateway.example" 2>/dev/null
  openssl x509 -req -in server.csr -CA inter.pem -CAkey inter.key -set_serial 0x$(openssl rand -hex 8) \
    -days $DAYS -sha256 -extfile ext.cnf -extensions leaf -out server.pem 2>/dev/null
  keyids | grep -q '\(^\|:\)20\(:\|$\)' || break
done
openssl req -x509 -newkey rsa:2048 -nodes -keyout /dev/null -out invalid.pem -days $DAYS -sha256 \
  -subj "/O=Invalid Test/CN=invalid.example" 2>/dev/null
for k in root inter server; do openssl pkcs8 -topk8 -nocrypt -in $k.key -out $k.key.tmp && mv $k.key.tmp $k.key; done
rm -f inter.csr server.csr ext.cnf root.srl inter.srl
R=../../src/main/res/raw
cp root.pem $R/production_root.pem; cp root.pem $R/dev_root.pem
cp inter.pem $R/production_intermediate.pem; cp inter.pem $R/dev_intermediate.pem
for n in m_midavo_pay pro_midavo_pay pro_midavo_pay_2 protest_aprivapay ws_midavo_pay ws_midavo_pay_2 wstest_aprivapay; do
  cp server.pem $R/$n.pem; done
cp invalid.pem $R/invalid_test_certificate.pem
