#!/usr/bin/env python3
"""Dev-time helper (not run by the build). Computes the Gradle-like closure (highest version of every module wins)
of tools/deps-draft.pom.xml and prints a flat <dependency> list for build/android-deps/pom.xml: real packaging as
<type>, every entry with exclusions of everything (the list IS the closure).
Iterates `mvn dependency:tree -Dverbose`, pinning the highest versions seen in <dependencyManagement>, until stable.
usage: python3 tools/flatten-deps.py tools/deps-draft.pom.xml > deps.xml"""
import os, re, subprocess, sys, tempfile
repo = os.path.expanduser('~/.m2/repository')
draft = open(sys.argv[1]).read()
LINE = re.compile(r'([A-Za-z0-9_.\-]+):([A-Za-z0-9_.\-]+):([a-z\-]+):(?:([A-Za-z0-9_.\-]+):)?([A-Za-z0-9_.\-\[\],()]+):(compile|runtime|test|provided|system)')
def vkey(v):
    return [(0, int(x), '') if x.isdigit() else (-1, 0, x) for x in re.split(r'[.\-]', v)]
def packaging(g, a, v):
    try: t = open(f"{repo}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom").read()
    except OSError: return 'jar'
    m = re.search(r'<packaging>([^<]+)</packaging>', t)
    return m.group(1).strip() if m else 'jar'
best, scopes = {}, {}
for it in range(8):
    pins = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'{"<type>aar</type>" if packaging(g, a, v) == "aar" else ""}</dependency>\n'
                   f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version></dependency>\n'
                   for (g, a), v in best.items())
    pom = draft.replace('<dependencyManagement>\n    <dependencies>', '<dependencyManagement>\n    <dependencies>\n' + pins, 1)
    with tempfile.TemporaryDirectory() as d:
        open(f'{d}/pom.xml', 'w').write(pom)
        out = f'{d}/tree.txt'
        r = subprocess.run(['mvn', '-B', '-q', 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree', '-Dverbose',
                            f'-DoutputFile={out}', '-f', f'{d}/pom.xml'], capture_output=True, text=True)
        if r.returncode: sys.exit(r.stdout + r.stderr)
        tree = open(out).read()
    changed = False
    for m in LINE.finditer(tree):
        g, a, t, cls, v, s = m.groups()
        if g == 'com.altavo.build' or '[' in v: continue
        # okhttp-jvm 5 and okio-jvm 3 hold the okhttp3/okio classes; the old okhttp 3 and okio 1 jars would clash
        if (g, a) in {('com.squareup.okhttp3', 'okhttp'), ('com.squareup.okio', 'okio')}: continue
        scopes.setdefault((g, a), set()).add(s)
        if (g, a) not in best or vkey(v) > vkey(best[(g, a)]):
            best[(g, a)] = v; changed = True
    if not changed: break
for (g, a), v in sorted(best.items()):
    sc = scopes[(g, a)]
    if sc == {'provided'}: continue
    ty = '<type>aar</type>' if packaging(g, a, v) == 'aar' else ''
    scope = '<scope>test</scope>' if sc == {'test'} else ''
    print(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{ty}{scope}'
          '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
