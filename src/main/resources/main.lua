-- The app's script: replace it with your own app.
Logger.info("Hello from %1, Lua log level %2", "main.lua", Logger.luaLogLevel)
