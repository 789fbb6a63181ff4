#!/usr/bin/env bash
# Starts the plug-in inside an Eclipse IDE workbench assembled from the bundles that pom.xml names.
# Usage: ./eclipse.sh [workspace]   (default workspace: target/workspace; needs DISPLAY)
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
eclipse=$top/target/eclipse
workspace=$(realpath -m "${1:-target/workspace}")

mvn -B -q -DskipTests package
rm -rf "$eclipse"
mvn -B -q dependency:copy-dependencies -DincludeScope=provided -DoutputDirectory="$eclipse/plugins"

# Jars without OSGi headers (Batik and friends) become the one bundle org.apache.batik.css.
batik=$eclipse/batik
mkdir -p "$batik/classes"
for jar in "$eclipse"/plugins/*.jar; do
  if ! unzip -p "$jar" META-INF/MANIFEST.MF | grep '^Bundle-SymbolicName' >/dev/null; then
    (cd "$batik/classes" && unzip -qo "$jar" -x 'META-INF/*' || [ $? -eq 11 ]) # 11: only META-INF
    rm "$jar"
  fi
done
packages=$(cd "$batik/classes" && find . -name '*.class' -printf '%h\n' | sed 's|^\./||; s|/|.|g' \
  | sort -u | sed 's/$/;version="1.3.0"/' | paste -sd,)
{
  echo "Manifest-Version: 1.0"
  echo "Bundle-ManifestVersion: 2"
  echo "Bundle-SymbolicName: org.apache.batik.css"
  echo "Bundle-Version: 1.17.0"
  echo "DynamicImport-Package: *"
  echo "Export-Package: $packages" | fold -w 70 | sed '1!s/^/ /'
} > "$batik/MANIFEST.MF"
jar cfm "$eclipse/plugins/org.apache.batik.css_1.17.0.jar" "$batik/MANIFEST.MF" -C "$batik/classes" .

# Every bundle but the framework and the launcher, and the plug-in itself.
bundles=()
for jar in "$eclipse"/plugins/*.jar "$top"/target/net.sf.valnotro-*.jar; do
  case $(basename "$jar") in
    org.eclipse.osgi-*|org.eclipse.equinox.launcher-*) continue ;;
    org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
    org.eclipse.core.runtime-*) start=@start ;;
    *) start= ;;
  esac
  bundles+=("reference:file:$jar$start")
done
mkdir -p "$eclipse/configuration"
{
  echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$eclipse/configuration/config.ini"

exec java -Dosgi.framework="file:$(ls "$eclipse"/plugins/org.eclipse.osgi-*.jar)" \
  -jar "$(ls "$eclipse"/plugins/org.eclipse.equinox.launcher-*.jar)" \
  -configuration "$eclipse/configuration" -data "$workspace" -clean -consoleLog
