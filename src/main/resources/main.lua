-- The app's script: replace it with your own app.
Logger.info("Hello from %1, Lua log level %2", "main.lua", Logger.luaLogLevel)
local carousel = Carousel.new()
for i = 1, 3 do carousel:addChild(View.new()) end
carousel.carouselListener = {pageChanged = function(self, c, page) Logger.info("page %1", page) end}
carousel.pageSelected = 2
return carousel
