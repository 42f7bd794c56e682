// Run by gmavenplus at generate-sources (see pom.xml). Maven has no handler for AARs and no Android resource step:
// 1. each AAR dependency is unpacked, its classes.jar and libs/*.jar merged into one jar that stands for it on the class path;
// 2. Debian's aapt compiles src/main/res with every AAR's res into target/resources.apk and writes the AARs' R classes;
//    aapt's own R for the app must agree with the hand-written R.java, which is the one compiled;
// 3. the sources of src/main/java, less the files that pom.xml leaves out, are copied for kotlinc;
// 4. Robolectric's test_config.properties points at the manifest and the resources apk.
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import java.util.zip.ZipEntry

def target = new File(project.build.directory)
def base = project.basedir
def jarHandler = session.container.lookup(org.apache.maven.artifact.handler.ArtifactHandler, 'jar')

def unzip = { File zip, File into ->
    def zf = new ZipFile(zip)
    zf.entries().each { e ->
        def out = new File(into, e.name)
        if (e.directory) { out.mkdirs() } else { out.parentFile.mkdirs(); out.withOutputStream { it << zf.getInputStream(e) } }
    }
    zf.close()
}

def aarDir = new File(target, 'aars')
def resWork = new File(target, 'aar-res')
def extraPackages = []
def resDirs = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    def name = "${a.groupId}-${a.artifactId}-${a.version}"
    def dir = new File(aarDir, name)
    def merged = new File(aarDir, name + '.jar')
    if (!merged.exists() || merged.lastModified() < a.file.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(a.file, dir)
        def seen = [] as Set
        new ZipOutputStream(merged.newOutputStream()).withCloseable { zos ->
            def jars = [new File(dir, 'classes.jar')] + ((new File(dir, 'libs').listFiles() ?: []) as List).findAll { it.name.endsWith('.jar') }
            jars.findAll { it.exists() }.each { j ->
                def zf = new ZipFile(j)
                zf.entries().each { e ->
                    if (seen.add(e.name)) { zos.putNextEntry(new ZipEntry(e.name)); if (!e.directory) zos << zf.getInputStream(e); zos.closeEntry() }
                }
                zf.close()
            }
        }
    }
    a.file = merged
    a.artifactHandler = jarHandler
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        def manifest = new File(dir, 'AndroidManifest.xml').text
        extraPackages << (manifest =~ /package="([^"]+)"/)[0][1]
        // aapt 1 wants <item type="id" name="x"/> where newer tools write <id name="x"/>; Debian's Android 10
        // framework-res.apk has no android:lStar (Android 12), so core's uses of it are left out.
        def copy = new File(resWork, name)
        copy.deleteDir()
        res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            def out = new File(copy, f.path.substring(res.path.length() + 1))
            out.parentFile.mkdirs()
            if (f.name.endsWith('.xml')) {
                out.text = f.getText('UTF-8').replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .replaceAll(/<attr name="android:lStar"\s*\/>/, '').replaceAll(/\s+android:lStar="[^"]*"/, '')
            } else {
                out.bytes = f.bytes
            }
        }
        resDirs << copy
    }
}

def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir(); rDir.mkdirs()
def apk = new File(target, 'resources.apk')
// Debian's framework-res.apk is Android 10: its aapt copy of the manifest goes without the attributes of later releases.
def aaptManifest = new File(target, 'aapt/AndroidManifest.xml')
aaptManifest.parentFile.mkdirs()
aaptManifest.text = new File(base, 'src/main/AndroidManifest.xml').getText('UTF-8')
        .replaceAll(/\s+android:(dataExtractionRules|localeConfig|foregroundServiceType)="[^"]*"/, '')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', aaptManifest.path,
           '-I', project.properties['android.framework'],
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
cmd += ['-J', rDir.path, '-F', apk.path, '--extra-packages', extraPackages.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(new StringBuffer(), err)
if (proc.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + err)

// The app's R from aapt is checked against the hand-written one and then dropped.
def fields = { String text ->
    def map = [:]
    def cls = null
    text.eachLine { line ->
        def c = line =~ /class (\w+)\s*\{/
        if (c.find()) cls = c.group(1)
        def f = line =~ /static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);/
        if (f.find() && cls != null) map["${cls}.${f.group(1)}"] = Long.decode(f.group(2))
    }
    map
}
def generatedApp = new File(rDir, 'com/android/inkako/R.java')
def handWritten = fields(new File(base, 'src/main/java/com/android/inkako/R.java').getText('UTF-8'))
def generated = fields(generatedApp.getText('UTF-8'))
def mismatches = handWritten.findAll { k, v -> generated.containsKey(k) && generated[k] != v }
if (mismatches) throw new RuntimeException("aapt's R disagrees with R.java: " + mismatches.collect { k, v -> "$k=${v} vs ${generated[k]}" })
log.info("R.java agrees with aapt on ${handWritten.count { k, v -> generated.containsKey(k) }} ids")
generatedApp.delete()
project.addCompileSourceRoot(rDir.path)

// -Dinkako.excluded= on the command line overrides the list (empty: compile every file).
def excludedList = session.userProperties.containsKey('inkako.excluded') ? session.userProperties['inkako.excluded'] : project.properties['inkako.excluded']
def excluded = (excludedList ?: '').readLines()*.trim().findAll { it && !it.startsWith('#') }
def from = new File(base, 'src/main/java')
def kotlinSrc = new File(target, 'kotlin-src')
kotlinSrc.deleteDir()
excluded.each { if (!new File(from, 'com/android/inkako/' + it).exists()) throw new RuntimeException("excluded file not found: " + it) }
from.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    def rel = f.path.substring(from.path.length() + 1)
    if (!excluded.contains(rel.replace(File.separator, '/').replaceFirst('^com/android/inkako/', ''))) {
        def out = new File(kotlinSrc, rel)
        out.parentFile.mkdirs()
        out.bytes = f.bytes
    }
}
project.compileSourceRoots.remove(from.path)
project.addCompileSourceRoot(kotlinSrc.path)

def testConfig = new File(target, 'test-classes/com/android/tools/test_config.properties')
testConfig.parentFile.mkdirs()
testConfig.text = "android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}\n" +
        "android_resource_apk=${apk.path}\n" +
        "android_custom_package=com.android.inkako\n"
