#EXTM3U
#EXTINF:-1,Arena One
acestream://2c3d4e5f60718293a4b5c6d7e8f9012345678901
#EXTINF:-1,Arena Two
http://localhost:18080/live/arena2.acelive
