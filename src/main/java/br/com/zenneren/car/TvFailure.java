/*
 * Turns an exception chain into a stable user-facing message, decides whether retrying makes
 * sense, and gives the backoff delay. reason() and retryable() both walk the cause chain for at
 * most 16 levels, so a very long or cyclic chain still ends. They match the exception types and
 * the message fragments that TvTransport raises.
 */
package br.com.zenneren.car;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

/** Traduz falhas brutas em diagnóstico estável sem expor segredos ou HTML do provedor. */
final class TvFailure {
    static String reason(Throwable throwable) {
        // At each level the type checks run before the message checks, and the outermost level
        // that matches decides the result.
        for (int depth = 0; throwable != null && depth < 16; depth++, throwable = throwable.getCause()) {
            if (throwable instanceof UnknownHostException)
                return "DNS: a rede não encontrou o servidor do canal.";
            if (throwable instanceof SocketTimeoutException)
                return "O servidor do canal demorou a responder nesta conexão.";
            if (throwable instanceof ConnectException
                    || throwable instanceof NoRouteToHostException)
                return "A rede não conseguiu conectar ao servidor do canal.";
            // String.valueOf turns a null message into "null", so the checks below never see null.
            String message = String.valueOf(throwable.getMessage());
            Matcher status = Pattern
                    .compile("respondeu HTTP ([0-9]{3})").matcher(message);
            // Only the three-digit status is copied: "O provedor de TV respondeu HTTP 503. Tente
            // outro canal." becomes "O provedor do canal respondeu HTTP 503."
            if (status.find())
                return "O provedor do canal respondeu HTTP " + status.group(1) + '.';
            if (message.contains("rede privada"))
                return "O endereço recebido pela rede foi bloqueado por apontar para rede privada.";
            if (message.contains("Fonte de TV não autorizada"))
                return "A configuração de TV precisa ser atualizada nesta conexão.";
        }
        return "Falha ao receber a transmissão nesta conexão.";
    }

    static boolean retryable(Throwable throwable) {
        for (int depth = 0; throwable != null && depth < 16; depth++, throwable = throwable.getCause()) {
            String message = String.valueOf(throwable.getMessage());
            // Blocked addresses, unauthorized sources, 401/403/404 and TLS errors stop retries at
            // any depth. Anything else is retryable, and so is a null throwable.
            if (message.contains("rede privada") || message.contains("não autorizada")
                    || message.contains("HTTP 401") || message.contains("HTTP 403")
                    || message.contains("HTTP 404") || message.contains("not permitted")
                    || throwable instanceof SSLException)
                return false;
        }
        return true;
    }

    static long delay(int retry) {
        // Retries 0, 1 and 2 wait 3, 8 and 15 seconds. The value -1 means give up, and it is also
        // returned for negative counts.
        return retry < 0 || retry >= 3 ? -1 : new long[]{3_000, 8_000, 15_000}[retry];
    }
}
