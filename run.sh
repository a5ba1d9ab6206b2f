#!/bin/bash
# Builds the plug-in (when missing), assembles the Eclipse 4.34 IDE from Maven Central (eclipse/), starts the
# stand-in host on localhost and launches the IDE with the plug-in.   usage: ./run.sh [extra eclipse args]
# env: HOST_PORT (stand-in host, default 2323), HOST_TLS_PORT (default 2992), DISPLAY (none: own Xvfb),
#      WORKSPACE (default run/workspace)
set -eu
cd "$(dirname "$0")"
R=$PWD/run; P=$PWD/eclipse/target/plugins
HOST_PORT=${HOST_PORT:-2323}; HOST_TLS_PORT=${HOST_TLS_PORT:-2992}
if ! command -v Xvfb >/dev/null || ! dpkg -s libgtk-3-0 >/dev/null 2>&1; then
  apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y xvfb libgtk-3-0 fonts-dejavu-core libxtst6 \
    || { echo "install: xvfb libgtk-3-0 fonts-dejavu-core libxtst6" >&2; exit 1; }
fi
[ -f target/com.zaltenex.term.jar ] || mvn -B -q package -DskipTests
if [ ! -d "$P" ]; then
  mvn -B -q -f eclipse/pom.xml package
  bash eclipse/wrap.sh "$P" eclipse/target/tools/bnd.jar
fi
mkdir -p "$R/configuration" "$R/plugins"
cp target/com.zaltenex.term.jar "$R/plugins/"
bundles=()
for f in "$P"/*.jar "$R/plugins/com.zaltenex.term.jar"; do
  bsn=$(unzip -p "$f" META-INF/MANIFEST.MF | tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g' \
    | sed -nE 's/^Bundle-SymbolicName: *([^;]+).*/\1/p')
  case "$bsn" in
    ""|org.eclipse.osgi|org.eclipse.equinox.launcher) continue ;;
    org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) s="@2:start" ;;
    org.eclipse.core.runtime) s="@start" ;;
    *) s="" ;;
  esac
  bundles+=("reference:file:$f$s")
done
cat > "$R/configuration/config.ini" <<INI
osgi.bundles=$(IFS=,; echo "${bundles[*]}")
osgi.bundles.defaultStartLevel=4
org.osgi.framework.bootdelegation=sun.awt.*
eclipse.application=org.eclipse.ui.ide.workbench
osgi.checkConfiguration=true
INI
echo "org.eclipse.ui/defaultPerspectiveId=com.zaltenex.perspective" > "$R/plugin_customization.ini"
# the stand-in host (stubs/host): TN3270/TN5250 on localhost, TLS with a self-signed key
[ -f "$R/host.p12" ] || keytool -genkeypair -alias host -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -storetype PKCS12 -keystore "$R/host.p12" -storepass changeit -keypass changeit >/dev/null
java -cp target/classes host.StandInHost --port "$HOST_PORT" --tls-port "$HOST_TLS_PORT" \
  --keystore "$R/host.p12" --storepass changeit > "$R/host.log" 2>&1 & HOST=$!
trap 'kill $HOST 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:78
  Xvfb $DISPLAY -screen 0 1600x1000x24 -nolisten tcp > "$R/xvfb.log" 2>&1 & XVFB=$!
  trap 'kill $HOST $XVFB 2>/dev/null' EXIT
  sleep 1
fi
java -Xmx1g -Dosgi.framework="file:$(ls $P/org.eclipse.osgi-*.jar)" \
  -jar "$(ls $P/org.eclipse.equinox.launcher-*.jar)" -install "$R" -configuration "$R/configuration" \
  -data "${WORKSPACE:-$R/workspace}" -application org.eclipse.ui.ide.workbench -pluginCustomization "$R/plugin_customization.ini" -nosplash -consoleLog -clean "$@"
