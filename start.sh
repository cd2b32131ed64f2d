#!/bin/sh
# Starts the photo-service stand-in (stubs/PhotoServer) and PicUp in MicroEmulator, under Xvfb
# when there is no display. Build first: mvn -q -DskipTests package
# The phone's drives are folders 0 and 4 under $PICUP_PHONE (default target/phone).
cd "$(dirname "$0")"
PORT=${PICUP_PORT:-8088}
PHONE=${PICUP_PHONE:-target/phone}
mkdir -p "$PHONE/0/Pictures" "$PHONE/4/Pictures"
CP="target/PicUp.jar:target/classes:stubs:$(cat target/classpath.txt)"
java -cp "$CP" PhotoServer "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
set -- java -cp "$CP" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
  -Dcom.siemens.IMEI=350000000000001 -Dcom.siemens.mp.systemfolder.pictures=a:/Pictures \
  -Dphone.drives="$PHONE" -Dphone.contacts=stubs/contacts.vcf \
  -Dsun.net.client.defaultConnectTimeout=65000 -Dsun.net.client.defaultReadTimeout=65000 \
  org.microemu.app.Main --usesystemclassloader --device org/microemu/device/default/siemens.xml --propertiesjad src/main/jad/PicUp.jad PicUp "$@"
if [ -z "$DISPLAY" ]; then xvfb-run -a -s "-screen 0 800x600x24" "$@"; else "$@"; fi
