// Stand-in plugin whose site is down: every run fails with a message.
module.exports.getStreams = function () {
  throw new Error('The stand-in site is down.');
};
