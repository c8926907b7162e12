// Stands in for the mail service: each mail Parse sends (password reset) is written to a file in `dir`.
const fs = require('fs');
const path = require('path');

module.exports = ({ dir }) => ({
  sendMail: async ({ to, subject, text }) => {
    fs.mkdirSync(dir, { recursive: true });
    const file = path.join(dir, `${Date.now()}-${to.replace(/[^\w.@-]/g, '_')}.txt`);
    fs.writeFileSync(file, `To: ${to}\nSubject: ${subject}\n\n${text}\n`);
  },
});
