'use strict';
// Stand-in backend for the app: the real parse-server (npm) on a private PostgreSQL, listening on
// 127.0.0.1:1337, mounted at /parse. Started and stopped by start.sh / stop.sh / with-parse.sh.
// All settings come from env vars with local-dev defaults.
const path = require('path');
const fs = require('fs');

const HOST = process.env.PARSE_HOST || '127.0.0.1';
const PORT = Number(process.env.PARSE_PORT || 1337);
const MOUNT = '/parse';
const SERVER_URL = process.env.PARSE_SERVER_URL || `http://${HOST}:${PORT}${MOUNT}`;
// State dir: uploaded files (FSFilesAdapter writes to ./files relative to cwd), logs, mail file.
const DATA_DIR = path.resolve(process.env.PARSE_DATA_DIR || path.join(__dirname, 'data'));
fs.mkdirSync(DATA_DIR, { recursive: true });
// chdir BEFORE requiring parse-server: its default logger creates ./logs at load time,
// and FSFilesAdapter only knows paths relative to process.cwd().
process.chdir(DATA_DIR);
process.env.PARSE_SERVER_LOGS_FOLDER ??= path.join(DATA_DIR, 'logs');

const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const FileMailAdapter = require('./file-mail-adapter');

const config = {
  appId: process.env.PARSE_APP_ID || 'myAppId',
  masterKey: process.env.PARSE_MASTER_KEY || 'myMasterKey',
  // clientKey/restAPIKey left unset => clients only need X-Parse-Application-Id
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://parse:parse@127.0.0.1:54329/parse',
  serverURL: SERVER_URL,
  publicServerURL: process.env.PARSE_PUBLIC_SERVER_URL || SERVER_URL,
  appName: process.env.PARSE_APP_NAME || 'Nano',
  allowClientClassCreation: true,
  // the app sets objectId on new objects itself (put("objectId", random))
  allowCustomObjectId: true,
  // lists show other members' usernames and profile pictures
  enforcePrivateUsers: false,
  // password reset looks the user up by e-mail before anyone is signed in (without the owner
  // exemption the default protection of e-mail is not merged in)
  protectedFields: { _User: { '*': [] } },
  protectedFieldsOwnerExempt: false,
  // the chat bookkeeping that the app reads (counters, last messages, unread badges)
  cloud: path.join(__dirname, 'cloud.js'),
  // Files on local disk under $PARSE_DATA_DIR/files/<filesSubDirectory>
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: 'parse' }),
  emailAdapter: new FileMailAdapter({ file: process.env.PARSE_MAIL_FILE || path.join(DATA_DIR, 'mail.log') }),
  verifyUserEmails: process.env.PARSE_VERIFY_USER_EMAILS === '1',
  logsFolder: path.join(DATA_DIR, 'logs'),
  logLevel: process.env.PARSE_LOG_LEVEL || 'info',
  masterKeyIps: ['127.0.0.1', '::1', '::ffff:127.0.0.1'],
  // startApp options
  port: PORT,
  host: HOST,
  mountPath: MOUNT,
};

// Make sure SIGTERM/SIGINT end the process even if some handle lingers.
for (const sig of ['SIGTERM', 'SIGINT']) {
  process.on(sig, () => setTimeout(() => process.exit(0), 5000).unref());
}

ParseServer.startApp(config)
  // ChatGroup.usersList is queried with containsAll, which PostgreSQL refuses on a column that does
  // not exist yet: declare it, so that the first chat can be found or created on an empty database.
  // (The `schema` option would also close addField on every class, and the app adds its fields.)
  .then(() => new Parse.Schema('ChatGroup').addArray('usersList').save())
  .then(() => console.log(`parse-server ready at ${SERVER_URL} (data dir ${DATA_DIR})`))
  .catch(err => {
    console.error('parse-server failed to start:', err);
    process.exit(1);
  });
