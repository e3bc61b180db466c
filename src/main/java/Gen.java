import java.security.AlgorithmParameterGenerator;
import java.security.SecureRandom;

import javax.crypto.spec.DHParameterSpec;

public class Gen
{
    public static void main(String[] args)
    {
        try
        {
            AlgorithmParameterGenerator spec = AlgorithmParameterGenerator.getInstance("DH");
            spec.init(2048, new SecureRandom());
            DHParameterSpec parameterSpec = spec.generateParameters().getParameterSpec(DHParameterSpec.class);

            System.out.println("p: " + parameterSpec.getP() +
                    "\ng: " + parameterSpec.getG() +
                    " \nl: " + parameterSpec.getL());

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }
}
