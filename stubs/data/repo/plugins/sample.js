// Stand-in plugin: answers getStreams with a 720p and a 1080p stream for the title it is asked about.
module.exports.getStreams = async function (tmdbId, mediaType, season, episode) {
  var tv = mediaType === 'tv';
  var path = mediaType + '/' + tmdbId + (tv ? '/' + season + '/' + episode : '');
  var label = 'TMDB ' + tmdbId + (tv ? ' S' + season + 'E' + episode : '');
  return [720, 1080].map(function (q) {
    return { name: 'Stand-in Finder', title: label + ' ' + q + 'p WEB English', quality: q + 'p',
             url: 'https://media.standin.example/' + path + '/' + q + 'p.mp4' };
  });
};
