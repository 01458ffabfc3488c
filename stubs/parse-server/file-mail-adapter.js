'use strict';
// Stand-in for e-mail: a Parse Server mail adapter that, instead of sending, appends every mail
// as one JSON line to a file (default ./mail.log, or options.file / $PARSE_MAIL_FILE).
const fs = require('fs');
const path = require('path');

class FileMailAdapter {
  constructor(options = {}) {
    this.file = path.resolve(options.file || process.env.PARSE_MAIL_FILE || 'mail.log');
    fs.mkdirSync(path.dirname(this.file), { recursive: true });
  }

  _append(entry) {
    const line = JSON.stringify({ at: new Date().toISOString(), ...entry }) + '\n';
    // appendFileSync so the line is on disk before the HTTP response goes out
    fs.appendFileSync(this.file, line);
    return Promise.resolve();
  }

  // Required by Parse Server's MailAdapter interface.
  sendMail({ to, subject, text }) {
    return this._append({ kind: 'mail', to, subject, text });
  }

  // Optional hooks; when present Parse Server calls them instead of sendMail.
  sendPasswordResetEmail({ link, appName, user }) {
    return this._append({
      kind: 'passwordReset',
      to: user.get('email') || user.get('username'),
      subject: `Password Reset for ${appName}`,
      link,
    });
  }

  sendVerificationEmail({ link, appName, user }) {
    return this._append({
      kind: 'verifyEmail',
      to: user.get('email') || user.get('username'),
      subject: `Please verify your e-mail for ${appName}`,
      link,
    });
  }
}

// Parse Server's adapter loader accepts a class, a factory function, an
// instance, or { module, options }. Export the class (also as default).
module.exports = FileMailAdapter;
module.exports.default = FileMailAdapter;
