// The app's Parse backend on this machine: parse-server at /parse on a loopback port, on PostgreSQL.
// POST /parse/push is a stand-in for the push delivery service, which can't be reached here
// (parse-server takes it only with the master key): it checks the app's keys, logs the push and
// accepts it, and delivers nothing.
const crypto = require('crypto');
const express = require('express');
const { ParseServer } = require('parse-server');

const port = process.env.PORT || 1337;
const appId = process.env.PARSE_APP_ID || 'whatschat';
const clientKey = process.env.PARSE_CLIENT_KEY || 'whatschat-client-key';

async function main() {
  const server = new ParseServer({
    databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://postgres@127.0.0.1:5439/whatschat',
    appId,
    clientKey,
    masterKey: process.env.PARSE_MASTER_KEY || crypto.randomUUID(),
    serverURL: `http://localhost:${port}/parse`,
    // The app looks other users up by name and creates the ParseMessage class from the client.
    enforcePrivateUsers: false,
    allowClientClassCreation: true,
  });
  await server.start();

  const app = express();
  app.post('/parse/push', express.json(), (req, res) => {
    const body = req.body || {};
    if (req.get('X-Parse-Application-Id') !== appId || req.get('X-Parse-Client-Key') !== clientKey) {
      return res.status(403).json({ error: 'unauthorized' });
    }
    console.log('push', JSON.stringify({ channels: body.channels || [body.channel], data: body.data }));
    res.json({ result: true });
  });
  app.use('/parse', server.app);
  app.listen(port, '127.0.0.1', () => console.log(`parse-server on http://localhost:${port}/parse`));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
