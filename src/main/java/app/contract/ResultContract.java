package app.contract;

import android.content.Context;
import android.content.Intent;

/**
 * Define um contrato para lançar uma atividade e converter o seu resultado.
 */
public abstract class ResultContract {

    /**
     * Cria o intent usado para iniciar a atividade.
     * @param context Origem a partir da qual a atividade está sendo iniciada.
     * @param input O objeto de entrada.
     */
    public abstract Intent createIntent(Context context, Object input);

    /**
     * Converte os dados recebidos da atividade no valor de saída.
     * @param intent Dados retornados pela atividade.
     * @param resultCode Código de resultado retornado pela atividade.
     */
    public abstract Object parseResult(Intent intent, int resultCode);

    /**
     * Permite devolver um resultado sem lançar a atividade.
     *
     * @param context Origem a partir da qual a atividade seria iniciada.
     * @param input O objeto de entrada.
     *
     * @return Um resultado não nulo para evitar o lançamento da atividade;
     *         {@code null} (padrão) para lançá-la normalmente.
     */
    public SynchronousResult getSynchronousResult(Context context, Object input) {
        // The default never short-circuits, so every call launches the activity unless a subclass
        // returns a non-null result here.
        return null;
    }
}
