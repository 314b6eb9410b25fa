package a.a.a.b;

/**
 * Stand-in for the script VM (over LuaJ): a function prototype's debug information, its line
 * table {@code k} (indexed by program counter - 1) and its source name {@code j}.
 */
public class e {
   public String j;
   public int[] k;

   public e(String source, int[] lines) {
      this.j = source;
      this.k = lines;
   }
}
