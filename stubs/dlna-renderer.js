// Stand-in for a DLNA media renderer on the LAN.
// Usage: node dlna-renderer.js <ssdp-port> <http-port> <record-file>
// Answers SSDP M-SEARCH on udp <ssdp-port> with a LOCATION, serves a device description under
// /dmr/ with an AVTransport controlURL relative to it, and accepts SetAVTransportURI / Play / Stop,
// appending each action and the URI it was sent to <record-file> as "Action uri" lines.
const dgram = require('dgram');
const http = require('http');
const fs = require('fs');

const [ssdpPort, httpPort, record] = process.argv.slice(2);
const AVT = 'urn:schemas-upnp-org:service:AVTransport:1';
let uri = '';

const ssdp = dgram.createSocket({ type: 'udp4', reuseAddr: true });
ssdp.on('message', (msg, from) => {
  if (!msg.toString().startsWith('M-SEARCH')) return;
  const reply = `HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nST: ${AVT}\r\n` +
    `LOCATION: http://127.0.0.1:${httpPort}/dmr/description.xml\r\nUSN: uuid:stand-in-renderer::${AVT}\r\n\r\n`;
  ssdp.send(reply, from.port, from.address);
});
ssdp.bind(Number(ssdpPort), '127.0.0.1');

const description = `<?xml version="1.0"?><root xmlns="urn:schemas-upnp-org:device-1-0"><device>
<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>Stand-in Renderer</friendlyName>
<serviceList><service><serviceType>${AVT}</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
<controlURL>AVTransport/control</controlURL></service></serviceList></device></root>`;
const unescape = (s) => s.replace(/&lt;/g, '<').replace(/&gt;/g, '>').replace(/&quot;/g, '"').replace(/&apos;/g, "'").replace(/&amp;/g, '&');

http.createServer((req, res) => {
  let body = '';
  req.on('data', (c) => { body += c; });
  req.on('end', () => {
    if (req.url === '/dmr/description.xml') {
      res.writeHead(200, { 'Content-Type': 'text/xml' }); return res.end(description);
    }
    const action = (req.headers.soapaction || '').replace(/"/g, '').split('#')[1];
    if (req.url !== '/dmr/AVTransport/control' || !['SetAVTransportURI', 'Play', 'Stop'].includes(action)) {
      res.writeHead(500); return res.end('<UPnPError><errorCode>401</errorCode></UPnPError>');
    }
    if (action === 'SetAVTransportURI') uri = unescape((body.match(/<CurrentURI>([^<]*)<\/CurrentURI>/) || [])[1] || '');
    fs.appendFileSync(record, `${action} ${action === 'Stop' ? '' : uri}\n`);
    res.writeHead(200, { 'Content-Type': 'text/xml' });
    res.end(`<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body><u:${action}Response xmlns:u="${AVT}"/></s:Body></s:Envelope>`);
  });
}).listen(Number(httpPort), '127.0.0.1', () => console.log(`renderer on ${ssdpPort}/${httpPort}`));
