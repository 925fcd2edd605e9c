// Stand-in bootstrap of the bundled local server project: starts app.js.
import { createRequire } from 'node:module';
createRequire(import.meta.url)('./app.js');
