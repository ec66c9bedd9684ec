// Stand-in for the SMS billing client, which is not rebuilt: it sends no message and answers
// unpaid. Only a test's own call sets paid, to play a billing server that took the payment.
public final class AuthClient
{
    public static boolean paid = false;
    private static AuthClient instance;

    public static AuthClient getInstance()
    {
        if(instance == null)
            instance = new AuthClient();
        return instance;
    }

    // s: the number the messages go to, s1: the application's id
    public void prepare(String s, String s1)
    {
    }

    // true when the message was paid for
    public boolean send()
    {
        return paid;
    }
}
