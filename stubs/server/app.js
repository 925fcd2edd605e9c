// Stand-in for the bundled local server project: a plain Node http server on 127.0.0.1:1905.
// /interface.m3u serves DATA_DIR/playlist.m3u, /playback.xml serves DATA_DIR/epg.xml, /live/NAME
// serves the channel files in DATA_DIR/live (its stream relay), and /admin is a page that shows
// the playlist and replaces it (POST /admin). It ends when the app marks the server stopped
// (HOME/local-server-status.txt) or when its parent process ends.
const http = require('http');
const fs = require('fs');
const path = require('path');

const dataDir = process.env.DATA_DIR || path.join(__dirname, 'data');
const playlist = path.join(dataDir, 'playlist.m3u');
const epg = path.join(dataDir, 'epg.xml');
const escape = (s) => s.replace(/[&<>]/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;' }[c]));

function sendFile(res, file, type) {
  fs.readFile(file, (err, data) => {
    if (err) { res.writeHead(404); res.end('not found'); return; }
    res.writeHead(200, { 'Content-Type': type });
    res.end(data);
  });
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (url.pathname === '/interface.m3u') return sendFile(res, playlist, 'audio/x-mpegurl; charset=utf-8');
  if (url.pathname === '/playback.xml') return sendFile(res, epg, 'application/xml; charset=utf-8');
  if (url.pathname.startsWith('/live/')) {
    const name = path.basename(url.pathname);
    return sendFile(res, path.join(dataDir, 'live', name), name.endsWith('.m3u8') ? 'application/vnd.apple.mpegurl' : 'video/mp4');
  }
  if (url.pathname === '/admin' && req.method === 'POST') {
    let body = '';
    req.on('data', (c) => { body += c; });
    req.on('end', () => {
      fs.mkdirSync(dataDir, { recursive: true });
      fs.writeFileSync(playlist, new URLSearchParams(body).get('playlist') || '');
      res.writeHead(303, { Location: '/admin' });
      res.end();
    });
    return;
  }
  if (url.pathname === '/admin') {
    const text = fs.existsSync(playlist) ? fs.readFileSync(playlist, 'utf8') : '';
    res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
    res.end(`<!doctype html><html><head><title>Admin</title></head><body><h1>Playlist</h1>
<form method="post" action="/admin"><textarea name="playlist" rows="20" cols="80">${escape(text)}</textarea>
<p><button type="submit">Save</button></p></form></body></html>`);
    return;
  }
  res.writeHead(404); res.end('not found');
});
server.listen(1905, '127.0.0.1', () => console.log('listening on 127.0.0.1:1905'));

const statusFile = path.join(process.env.HOME || '', 'local-server-status.txt');
const parent = process.ppid;
setInterval(() => {
  const stopped = fs.existsSync(statusFile) && fs.readFileSync(statusFile, 'utf8').startsWith('STOPPED');
  if (stopped || process.ppid !== parent) process.exit(0);
}, 500);
