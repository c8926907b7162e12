// The local Parse server the app's accounts and their cloud sync talk to (127.0.0.1:1337/parse), over PostgreSQL.
// appId and clientKey are the ones AcrApplication initialises the SDK with.
const path = require('path');
const { ParseServer } = require('parse-server');
const mailAdapter = require('./mail-adapter');

const port = 1337;
const serverURL = `http://127.0.0.1:${port}/parse`;

ParseServer.startApp({
  appId: 'YOUR_PARSE_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: 'acr-local-master-key',
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://acr:acr@127.0.0.1:5432/acr_parse',
  port,
  mountPath: '/parse',
  serverURL,
  publicServerURL: serverURL,
  appName: 'ACR',
  allowClientClassCreation: true,
  logsFolder: path.join(__dirname, '..', 'target', 'parse-server', 'logs'),
  emailAdapter: mailAdapter({ dir: process.env.PARSE_MAIL_DIR || path.join(__dirname, '..', 'target', 'parse-mail') }),
});
