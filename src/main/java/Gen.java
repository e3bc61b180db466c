/*
 * Generates a fresh set of 2048-bit Diffie-Hellman group parameters from a random source and
 * prints the prime, the generator and the private-value length to standard output. Any failure is
 * only printed as a stack trace.
 */
import java.security.AlgorithmParameterGenerator;
import java.security.SecureRandom;

import javax.crypto.spec.DHParameterSpec;

public class Gen
{
    public static void main(String[] args)
    {
        try
        {
            AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DH");
            generator.init(2048, new SecureRandom());
            DHParameterSpec parameterSpec = generator.generateParameters().getParameterSpec(DHParameterSpec.class);

            System.out.println("p: " + parameterSpec.getP() +
                    "\ng: " + parameterSpec.getG() +
                    " \nl: " + parameterSpec.getL());

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
