// Stand-in for GitHub's API and codeload, for the app update and the server source update.
// Usage: node github-api.js <port> <release-dir> <project-dir>
//   GET /repos/<owner>/<repo>/releases/latest   releases/latest JSON built from release-dir:
//       tag.txt (tag_name), notes.txt (body) and each *.apk file as an asset
//   GET /download/<file>                        that apk
//   GET /repos/<owner>/<repo>/commits           [one commit] whose sha hashes project-dir
//   GET /zip/refs/heads/<branch>                project-dir zipped under <repo>-<branch>/
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const [port, releaseDir, projectDir] = process.argv.slice(2);
const read = (f) => (fs.existsSync(f) ? fs.readFileSync(f, 'utf8').trim() : '');

function files(dir, base = dir) {
  return fs.readdirSync(dir, { withFileTypes: true }).flatMap((e) => {
    const full = path.join(dir, e.name);
    return e.isDirectory() ? files(full, base) : [path.relative(base, full).split(path.sep).join('/')];
  }).sort();
}

const table = Array.from({ length: 256 }, (_, n) => {
  let c = n;
  for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
  return c >>> 0;
});
const crc32 = (buf) => {
  let c = 0xffffffff;
  for (const b of buf) c = table[(c ^ b) & 0xff] ^ (c >>> 8);
  return (c ^ 0xffffffff) >>> 0;
};

// A zip archive with stored (uncompressed) entries.
function zip(entries) {
  const parts = []; const central = []; let offset = 0;
  for (const [name, data] of entries) {
    const n = Buffer.from(name); const crc = crc32(data);
    const local = Buffer.alloc(30); local.writeUInt32LE(0x04034b50, 0); local.writeUInt16LE(20, 4);
    local.writeUInt32LE(crc, 14); local.writeUInt32LE(data.length, 18); local.writeUInt32LE(data.length, 22);
    local.writeUInt16LE(n.length, 26);
    const dir = Buffer.alloc(46); dir.writeUInt32LE(0x02014b50, 0); dir.writeUInt16LE(20, 4); dir.writeUInt16LE(20, 6);
    dir.writeUInt32LE(crc, 16); dir.writeUInt32LE(data.length, 20); dir.writeUInt32LE(data.length, 24);
    dir.writeUInt16LE(n.length, 28); dir.writeUInt32LE(offset, 42);
    parts.push(local, n, data); central.push(dir, n);
    offset += 30 + n.length + data.length;
  }
  const size = central.reduce((s, b) => s + b.length, 0);
  const end = Buffer.alloc(22); end.writeUInt32LE(0x06054b50, 0);
  end.writeUInt16LE(entries.length, 8); end.writeUInt16LE(entries.length, 10);
  end.writeUInt32LE(size, 12); end.writeUInt32LE(offset, 16);
  return Buffer.concat([...parts, ...central, end]);
}

const json = (res, o) => { res.writeHead(200, { 'Content-Type': 'application/json' }); res.end(JSON.stringify(o)); };

http.createServer((req, res) => {
  const url = new URL(req.url, `http://${req.headers.host}`);
  const p = url.pathname.split('/').filter(Boolean);
  if (p[0] === 'repos' && p[3] === 'releases') {
    const assets = fs.readdirSync(releaseDir).filter((f) => f.endsWith('.apk'))
      .map((f) => ({ name: f, size: fs.statSync(path.join(releaseDir, f)).size, browser_download_url: `${url.origin}/download/${f}` }));
    return json(res, { tag_name: read(path.join(releaseDir, 'tag.txt')), body: read(path.join(releaseDir, 'notes.txt')), assets });
  }
  if (p[0] === 'download' && fs.existsSync(path.join(releaseDir, p[1] || ''))) {
    const data = fs.readFileSync(path.join(releaseDir, p[1]));
    res.writeHead(200, { 'Content-Type': 'application/vnd.android.package-archive', 'Content-Length': data.length });
    return res.end(data);
  }
  if (p[0] === 'repos' && p[3] === 'commits') {
    const hash = crypto.createHash('sha1');
    files(projectDir).forEach((f) => hash.update(f).update(fs.readFileSync(path.join(projectDir, f))));
    const date = fs.statSync(projectDir).mtime.toISOString();
    return json(res, [{ sha: hash.digest('hex'), commit: { message: read(path.join(projectDir, 'COMMIT_MSG')) || 'update', committer: { date } } }]);
  }
  if (p[0] === 'zip') {
    const top = `${p[2] || 'repo'}-${p[p.length - 1]}/`;
    const body = zip(files(projectDir).map((f) => [top + f, fs.readFileSync(path.join(projectDir, f))]));
    res.writeHead(200, { 'Content-Type': 'application/zip', 'Content-Length': body.length });
    return res.end(body);
  }
  res.writeHead(404); res.end('not found');
}).listen(Number(port), '127.0.0.1', () => console.log(`github stand-in on ${port}`));
