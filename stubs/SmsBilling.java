// Stand-in for the phone's SMS billing service, which cannot be had here: it answers unpaid.
public class SmsBilling {
   // Only test code sets this to true.
   public static boolean paid;

   public static boolean pay(int featureId) {
      return paid;
   }
}
