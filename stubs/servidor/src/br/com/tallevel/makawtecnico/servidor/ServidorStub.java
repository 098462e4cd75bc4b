/*
 * Stand-in for the company server (not the real server): a small working replacement of the HTTP
 * server the app talks to, for the tests and the local start command. It runs in-process on
 * 127.0.0.1 at a free port, keeps its data (companies, technicians, product catalogue, customers,
 * alarm accounts, OSs) in memory as JSON seeded from stubs/servidor/dados.json, and changes it as
 * the requests say. Every reply is computed from the request and the data.
 *
 * Requests are POSTs with form fields (urlencoded or multipart, the file part being "arquivo").
 * Every request: idEmpresa names the company (login: the technician's company). A company marked
 * "migrando" answers {"message":"MIGRANDO"}, with its "motivo" when it has one; a form field Host
 * other than the company's "host" answers {"message":"REDIRECT","url":getUrl(),"host",
 * "dbUsername","dbPassword"}.
 * Requests about an OS answer {"message":"SEMTECNICO","error_message"} when the OS does not exist
 * or has no technician, and {"message":"TECNICODIFERENTE","error_message"} when it is another
 * technician's (only where the request sends idTecnico). Other refusals: {"message":"ERRO",
 * "error_message"}. Unknown paths: HTTP 404.
 *
 * Replies for the screens written against this stand-in (POST fields -> reply):
 * /mobile/loginTecnicoMakaw  usuario, senha -> {"message":"OK","idEmpresa":"1","idTecnico":"10",
 *     "metodoConsultaInicial":"P"|"A","produtos":[{"id","idEmpresa"(int),"especificacao","venda",
 *     "locacao","comodato","reposicao"(booleans),"preco_venda","preco_venda_fora_estado", ...
 *     "preco_locacao_fora_estado"}]}; wrong user or password: {"message":"ERRO","motivo":"Usuário
 *     ou senha inválidos"}.
 * /mobile/getOsMakaw  idEmpresa, idTecnico -> {"message":"OK","os":[{"idOs"(int),"nomeCliente",
 *     "status","data"}]}: the technician's OSs not yet resolved.
 * /mobile/getHistoricoAtendimentoMakaw  idOs, idEmpresa -> {"message":"OK","historico":[{"idOs"
 *     (int),"data","tecnico","descricao"}]}: the activities of the customer's other OSs.
 * /mobile/getUsuariosSContaMakaw  idOs, idEmpresa -> {"message":"OK","usuarios":[{"numero","nome",
 *     "telefone"}]};  /mobile/getZonasSContaMakaw -> {"message":"OK","zonas":[{"numero",
 *     "descricao"}]}. Empty arrays when the OS has no alarm account.
 * /mobile/getItensOsMakaw (same as /mobile/getItensOs)  idEmpresa, idTecnico, idOs, tipoItens
 *     "P"|"M" -> {"message":"OK","temcfopPadraoConfig"(int),"qtdItens"(int),"itensOs":[{"id",
 *     "especificacao","precoVenda","finalidade","qtdUtilizada","qtdEstoque"}]}, all strings; "P"
 *     items also carry "vendaLocacao","qtdPedida","qtdExpedida","qtdEntregue".
 * /mobile/getItensManutencaoTecnicoMakaw (same as ...Tecnico)  idEmpresa, idTecnico, idOs ->
 *     {"message":"OK","qtdItens","itensManutencao":[{"id","especificacao","precoVenda","estoque"
 *     (int)}]}: the technician's stock above 0; {"message":"SEMUNIDADE"} with no stock unit.
 * /mobile/posicaoTecnico  idEmpresa, idTecnico, latitude, longitude -> {"message":"OK"}.
 * /mobile/regIdTecnico, /mobile/regIdTecnicoMakaw  idEmpresa, idTecnico, registrationId ->
 *     {"message":"OK"}.
 */
package br.com.tallevel.makawtecnico.servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ServidorStub {
    private static final String[] MESES = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho",
            "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro"};
    private static final int ALARMES_POR_PAGINA = 5;

    /**
     * All the data, as read from dados.json and changed by the requests: "empresas", "tecnicos"
     * (with "estoque", and "posicoes"/"registrationId" once sent), "produtos", "contas",
     * "clientes", "os" (with "atividades", "itens", and "fotos"/"assinaturas" holding each file's
     * "nome" and Base64 "conteudo").
     */
    public final JSONObject dados;
    private HttpServer servidor;

    private interface Acao {
        JSONObject executar(JSONObject empresa, Requisicao req) throws Exception;
    }

    private final Map<String, Acao> acoes = Map.ofEntries(
            Map.entry("/mobile/getOsMakaw", this::listaOs),
            Map.entry("/mobile/getDetalheOs", this::detalheOs),
            Map.entry("/mobile/getDetalheMakaw", this::detalheOs),
            Map.entry("/mobile/acaoOs", this::acaoOs),
            Map.entry("/mobile/acaoOsMakaw", this::acaoOs),
            Map.entry("/mobile/sendFoto", this::recebeFoto),
            Map.entry("/mobile/assinaturaOs", this::recebeAssinatura),
            Map.entry("/mobile/historicoTecnico", this::historicoAlarmes),
            Map.entry("/mobile/getHistoricoAtendimentoMakaw", this::historicoAtendimento),
            Map.entry("/mobile/getUsuariosSContaMakaw", (e, r) -> listaDaConta(e, r, "usuarios")),
            Map.entry("/mobile/getZonasSContaMakaw", (e, r) -> listaDaConta(e, r, "zonas")),
            Map.entry("/mobile/getItensOs", this::itensOs),
            Map.entry("/mobile/getItensOsMakaw", this::itensOs),
            Map.entry("/mobile/atualizaItensOS", this::atualizaItensOs),
            Map.entry("/mobile/atualizaItensOSMakaw", this::atualizaItensOs),
            Map.entry("/mobile/insereNovosItensOS", this::insereNovosItensOs),
            Map.entry("/mobile/insereNovosItensOSMakaw", this::insereNovosItensOs),
            Map.entry("/mobile/getItensManutencaoTecnico", this::itensManutencaoTecnico),
            Map.entry("/mobile/getItensManutencaoTecnicoMakaw", this::itensManutencaoTecnico),
            Map.entry("/mobile/posicaoTecnico", this::posicaoTecnico),
            Map.entry("/mobile/regIdTecnico", this::registraId),
            Map.entry("/mobile/regIdTecnicoMakaw", this::registraId));

    /**
     * Reads stubs/servidor/dados.json from the working directory, or else the class path resource
     * "/dados.json".
     */
    public ServidorStub() throws Exception {
        Path arquivo = Path.of("stubs", "servidor", "dados.json");
        if (Files.exists(arquivo)) {
            dados = new JSONObject(Files.readString(arquivo));
        } else {
            try (InputStream in = ServidorStub.class.getResourceAsStream("/dados.json")) {
                dados = new JSONObject(new String(in.readAllBytes(), UTF_8));
            }
        }
    }

    public void iniciar() throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + servidor.getAddress().getPort();
    }

    public void parar() {
        servidor.stop(0);
    }

    private synchronized void atender(HttpExchange troca) throws IOException {
        int codigo = 200;
        String corpo;
        try {
            String caminho = troca.getRequestURI().getPath();
            Requisicao req = Requisicao.ler(troca);
            JSONObject resposta = null;
            if (caminho.equals("/mobile/loginTecnicoMakaw")) {
                resposta = login(req);
            } else if (acoes.containsKey(caminho)) {
                JSONObject empresa = acha(dados.getJSONArray("empresas"), "id", req.get("idEmpresa"));
                if (empresa == null) resposta = erro("Empresa não encontrada");
                else resposta = verificaEmpresa(empresa, req);
                if (resposta == null) resposta = acoes.get(caminho).executar(empresa, req);
            }
            if (resposta == null) {
                codigo = 404;
                corpo = "";
            } else {
                corpo = resposta.toString();
            }
        } catch (Exception e) {
            codigo = 500;
            corpo = String.valueOf(e);
        }
        byte[] bytes = corpo.getBytes(UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(codigo, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** MIGRANDO or REDIRECT for this company and request, or null when it may go on. */
    private JSONObject verificaEmpresa(JSONObject empresa, Requisicao req) throws Exception {
        if (empresa.optBoolean("migrando")) {
            return mensagem("MIGRANDO").put("motivo", empresa.opt("motivo"));
        }
        if (!empresa.getString("host").equals(req.get("Host"))) {
            return mensagem("REDIRECT").put("url", getUrl()).put("host", empresa.getString("host"))
                    .put("dbUsername", empresa.getString("dbUsername"))
                    .put("dbPassword", empresa.getString("dbPassword"));
        }
        return null;
    }

    private JSONObject login(Requisicao req) throws Exception {
        JSONObject tecnico = null;
        JSONArray tecnicos = dados.getJSONArray("tecnicos");
        for (int i = 0; i < tecnicos.length(); i++) {
            JSONObject t = tecnicos.getJSONObject(i);
            if (t.getString("login").equals(req.get("usuario")) && t.getString("senha").equals(req.get("senha"))) {
                tecnico = t;
            }
        }
        if (tecnico == null) return mensagem("ERRO").put("motivo", "Usuário ou senha inválidos");
        JSONObject empresa = acha(dados.getJSONArray("empresas"), "id", tecnico.getString("idEmpresa"));
        JSONObject recusa = verificaEmpresa(empresa, req);
        if (recusa != null) return recusa;
        JSONArray produtos = new JSONArray();
        JSONArray catalogo = dados.getJSONArray("produtos");
        for (int i = 0; i < catalogo.length(); i++) {
            if (catalogo.getJSONObject(i).getInt("idEmpresa") == empresa.getInt("id")) produtos.put(catalogo.get(i));
        }
        return ok().put("idEmpresa", empresa.getString("id")).put("idTecnico", tecnico.getString("idTecnico"))
                .put("metodoConsultaInicial", empresa.getString("metodoConsultaInicial"))
                .put("produtos", produtos);
    }

    private JSONObject listaOs(JSONObject empresa, Requisicao req) throws Exception {
        JSONArray lista = new JSONArray();
        JSONArray todas = dados.getJSONArray("os");
        for (int i = 0; i < todas.length(); i++) {
            JSONObject os = todas.getJSONObject(i);
            if (os.getInt("idEmpresa") == empresa.getInt("id") && os.getString("idTecnico").equals(req.get("idTecnico"))
                    && !os.getString("statusAtendimento").equals("R")) {
                lista.put(new JSONObject().put("idOs", os.getInt("idOs"))
                        .put("nomeCliente", cliente(os).getString("nome"))
                        .put("status", os.getString("status")).put("data", os.getString("data")));
            }
        }
        return ok().put("os", lista);
    }

    private JSONObject detalheOs(JSONObject empresa, Requisicao req) throws Exception {
        JSONObject os = os(empresa, req);
        JSONObject recusa = recusaOs(os, req);
        if (recusa != null) return recusa;
        JSONObject cliente = cliente(os);
        JSONObject conta = conta(cliente);
        JSONObject r = ok();
        for (String chave : new String[] {"data", "dataAgendamento", "status", "sla", "descricao", "motivo",
                "nomeSolicitante", "statusAtendimento"}) {
            r.put(chave, os.getString(chave));
        }
        r.put("nomeEmpresa", empresa.getString("nome"));
        r.put("nomeCliente", cliente.getString("nome"));
        r.put("telefone", cliente.getString("telefone"));
        r.put("enderecoCliente", cliente.getString("endereco"));
        r.put("contaSomaseg", conta == null ? 0 : conta.getInt("id"));
        r.put("nomeContaSomaseg", conta == null ? "" : conta.getString("nome"));
        r.put("dbSomaseg", conta == null ? "" : conta.getString("db"));
        r.put("latitudeCliente", conta == null ? 0 : conta.getDouble("latitude"));
        r.put("longitudeCliente", conta == null ? 0 : conta.getDouble("longitude"));
        r.put("idEmpresaOS", empresa.getInt("id"));
        r.put("dentroEstado", cliente.getInt("dentroEstado"));
        JSONArray atividades = new JSONArray();
        JSONArray daOs = os.getJSONArray("atividades");
        for (int i = 0; i < daOs.length(); i++) {
            JSONObject a = daOs.getJSONObject(i);
            atividades.put(new JSONObject().put("descricao",
                    a.getString("data") + " - " + a.getString("tecnico") + " - " + a.getString("descricao")));
        }
        r.put("countAtividades", atividades.length()).put("atividades", atividades);
        if (cliente.has("contrato")) r.put("dadosContrato", cliente.getJSONObject("contrato"));
        return r;
    }

    /**
     * CHECKIN: "L" -> "I"; CHECKOUT: "I" -> "L"; RESOLVER: "L" -> "R" (resolved); each adds an
     * activity, and so does DESCREVER. ATUALIZARLATLONG stores latitude/longitude in the OS's
     * alarm account and returns them as latitudeRetornada/longitudeRetornada; a 0 (unknown) in
     * either leaves the account as it is and returns 0 for both.
     */
    private JSONObject acaoOs(JSONObject empresa, Requisicao req) throws Exception {
        JSONObject os = os(empresa, req);
        JSONObject recusa = recusaOs(os, req);
        if (recusa != null) return recusa;
        String acao = req.get("acao");
        String texto = req.get("descricao") == null ? "" : req.get("descricao");
        String situacao = os.getString("statusAtendimento");
        JSONObject r = ok().put("acao", acao);
        if (situacao.equals("R") && !acao.equals("DESCREVER") && !acao.equals("ATUALIZARLATLONG")) {
            return erro("Esta OS já foi resolvida");
        }
        switch (acao) {
            case "CHECKIN":
                if (situacao.equals("I")) return erro("O check-in já foi feito nesta OS");
                os.put("statusAtendimento", "I").put("status", "Em atendimento");
                adicionaAtividade(os, "Check-in" + (texto.isEmpty() ? "" : ": " + texto));
                break;
            case "CHECKOUT":
                if (!situacao.equals("I")) return erro("Faça o check-in antes do check-out");
                os.put("statusAtendimento", "L").put("status", "Pendente");
                adicionaAtividade(os, "Check-out: " + texto);
                break;
            case "RESOLVER":
                if (situacao.equals("I")) return erro("Faça o check-out antes de resolver a OS");
                os.put("statusAtendimento", "R").put("status", "Resolvida");
                adicionaAtividade(os, "OS resolvida: " + texto);
                break;
            case "DESCREVER":
                adicionaAtividade(os, texto);
                break;
            case "ATUALIZARLATLONG":
                JSONObject conta = conta(cliente(os));
                if (conta == null) return erro("A OS não está vinculada a uma conta de alarme");
                double latitude = Double.parseDouble(req.get("latitude"));
                double longitude = Double.parseDouble(req.get("longitude"));
                if (latitude == 0 || longitude == 0) {
                    latitude = 0;
                    longitude = 0;
                } else {
                    conta.put("latitude", latitude).put("longitude", longitude);
                }
                r.put("latitudeRetornada", latitude).put("longitudeRetornada", longitude);
                break;
            default:
                return erro("Ação inválida");
        }
        return r;
    }

    private JSONObject recebeFoto(JSONObject empresa, Requisicao req) throws Exception {
        return guardaArquivo(empresa, req, "fotos");
    }

    private JSONObject recebeAssinatura(JSONObject empresa, Requisicao req) throws Exception {
        return guardaArquivo(empresa, req, "assinaturas");
    }

    private JSONObject guardaArquivo(JSONObject empresa, Requisicao req, String lista) throws Exception {
        JSONObject os = os(empresa, req);
        JSONObject recusa = recusaOs(os, req);
        if (recusa != null) return recusa;
        if (req.arquivo == null) return erro("Arquivo não recebido");
        JSONObject guardado = new JSONObject().put("nome", req.nomeArquivo)
                .put("conteudo", Base64.getEncoder().encodeToString(req.arquivo));
        if (req.get("nomeAssinante") != null) guardado.put("nomeAssinante", req.get("nomeAssinante"));
        lista(os, lista).put(guardado);
        return ok();
    }

    /** Alarm events of account idConta, newest first, ALARMES_POR_PAGINA from position contador. */
    private JSONObject historicoAlarmes(JSONObject empresa, Requisicao req) throws Exception {
        JSONObject conta = acha(dados.getJSONArray("contas"), "id", req.get("idConta"));
        JSONArray eventos = conta == null || conta.getInt("idEmpresa") != empresa.getInt("id")
                ? new JSONArray() : conta.getJSONArray("eventos");
        int contador = Integer.parseInt(req.get("contador"));
        JSONArray alarmes = new JSONArray();
        for (int i = contador; i < eventos.length() && alarmes.length() < ALARMES_POR_PAGINA; i++) {
            JSONObject e = eventos.getJSONObject(i);
            String data = e.getString("dataRecepcao");
            alarmes.put(new JSONObject()
                    .put("mesAno", MESES[Integer.parseInt(data.substring(3, 5)) - 1] + "/" + data.substring(6, 10))
                    .put("dataRecepcao", data.substring(0, 5) + " " + data.substring(11))
                    .put("alarmeMensagem", e.getString("alarmeMensagem")).put("evento", e.getString("evento"))
                    .put("noParticao", e.getString("noParticao")).put("usuarioZona", e.getString("usuarioZona")));
        }
        return ok().put("countAlarmes", alarmes.length()).put("contador", contador + alarmes.length())
                .put("alarmes", alarmes);
    }

    private JSONObject historicoAtendimento(JSONObject empresa, Requisicao req) throws Exception {
        JSONObject os = os(empresa, req);
        if (os == null) return recusaOs(null, req);
        JSONArray historico = new JSONArray();
        JSONArray todas = dados.getJSONArray("os");
        for (int i = 0; i < todas.length(); i++) {
            JSONObject outra = todas.getJSONObject(i);
            if (outra.getInt("idCliente") == os.getInt("idCliente") && outra.getInt("idOs") != os.getInt("idOs")) {
                JSONArray atividades = outra.getJSONArray("atividades");
                for (int j = 0; j < atividades.length(); j++) {
                    JSONObject a = atividades.getJSONObject(j);
                    historico.put(new JSONObject().put("idOs", outra.getInt("idOs")).put("data", a.getString("data"))
                            .put("tecnico", a.getString("tecnico")).put("descricao", a.getString("descricao")));
                }
            }
        }
        return ok().put("historico", historico);
    }

    private JSONObject listaDaConta(JSONObject empresa, Requisicao req, String lista) throws Exception {
        JSONObject os = os(empresa, req);
        if (os == null) return recusaOs(null, req);
        JSONObject conta = conta(cliente(os));
        return ok().put(lista, conta == null ? new JSONArray() : conta.getJSONArray(lista));
    }

    private JSONObject itensOs(JSONObject empresa, Requisicao req) throws Exception {
        JSONObject os = os(empresa, req);
        JSONObject recusa = recusaOs(os, req);
        if (recusa != null) return recusa;
        JSONObject tecnico = tecnico(empresa, os.getString("idTecnico"));
        JSONArray lista = new JSONArray();
        JSONArray itens = os.getJSONArray("itens");
        for (int i = 0; i < itens.length(); i++) {
            JSONObject item = itens.getJSONObject(i);
            if (item.getString("tipo").equals(req.get("tipoItens"))) {
                JSONObject copia = new JSONObject(item.toString());
                copia.remove("tipo");
                copia.put("especificacao", produto(item.getString("id")).getString("especificacao"));
                JSONObject estoque = estoque(tecnico);
                copia.put("qtdEstoque", texto(estoque == null ? 0 : estoque.optDouble(item.getString("id"), 0)));
                lista.put(copia);
            }
        }
        return ok().put("temcfopPadraoConfig", empresa.getInt("temcfopPadraoConfig"))
                .put("qtdItens", lista.length()).put("itensOs", lista);
    }

    /** itensModificados: [{id, quantidade (new used total), acao}]; the difference moves stock. */
    private JSONObject atualizaItensOs(JSONObject empresa, Requisicao req) throws Exception {
        JSONObject os = os(empresa, req);
        JSONObject recusa = recusaOs(os, req);
        if (recusa != null) return recusa;
        JSONObject estoque = estoque(tecnico(empresa, os.getString("idTecnico")));
        JSONArray modificados = new JSONArray(req.get("itensModificados"));
        for (int i = 0; i < modificados.length(); i++) {
            JSONObject m = modificados.getJSONObject(i);
            JSONObject item = item(os, "P", m.getString("id"));
            if (item == null) continue;
            int nova = m.getInt("quantidade");
            int atual = Integer.parseInt(item.getString("qtdUtilizada"));
            moveEstoque(estoque, item.getString("id"), atual - nova);
            item.put("qtdUtilizada", String.valueOf(nova));
        }
        return ok();
    }

    /**
     * itens: [{id, finalidade, quantidade "2,0", valor "R$ 12,50"}]. tipoItem "manutencao": the
     * items join the OS's "M" items and leave the technician's stock. Otherwise ("pedido") they
     * join the "P" items as ordered quantities; a product already on the OS under another regime
     * (vendaLocacao) is left out, and FINALIDADE answers when all are.
     */
    private JSONObject insereNovosItensOs(JSONObject empresa, Requisicao req) throws Exception {
        JSONObject os = os(empresa, req);
        JSONObject recusa = recusaOs(os, req);
        if (recusa != null) return recusa;
        boolean manutencao = "manutencao".equals(req.get("tipoItem"));
        JSONObject estoque = estoque(tecnico(empresa, os.getString("idTecnico")));
        JSONArray novos = new JSONArray(req.get("itens"));
        int recusados = 0;
        for (int i = 0; i < novos.length(); i++) {
            JSONObject novo = novos.getJSONObject(i);
            String id = novo.getString("id");
            String finalidade = novo.getString("finalidade");
            double quantidade = Double.parseDouble(novo.getString("quantidade").replace(',', '.'));
            String digitos = novo.getString("valor").replaceAll("[^\\d]", "");
            String valor = String.format(Locale.ROOT, "%.2f", digitos.isEmpty() ? 0 : Long.parseLong(digitos) / 100.0);
            String regime = finalidade.equals("Comodato") ? "C" : finalidade.equals("Subst. prod. loc.") ? "L" : "V";
            JSONObject item = item(os, manutencao ? "M" : "P", id);
            if (!manutencao && item != null && !item.getString("vendaLocacao").equals(regime)) {
                recusados++;
                continue;
            }
            if (item == null) {
                item = new JSONObject().put("tipo", manutencao ? "M" : "P").put("id", id).put("precoVenda", valor)
                        .put("finalidade", finalidade).put("qtdUtilizada", "0");
                if (!manutencao) {
                    item.put("qtdPedida", "0").put("qtdExpedida", "0").put("qtdEntregue", "0").put("vendaLocacao", regime);
                }
                os.getJSONArray("itens").put(item);
            }
            if (manutencao) {
                moveEstoque(estoque, id, -quantidade);
                item.put("qtdUtilizada", texto(Double.parseDouble(item.getString("qtdUtilizada")) + quantidade));
            } else {
                item.put("qtdPedida", texto(Double.parseDouble(item.getString("qtdPedida")) + quantidade));
            }
        }
        if (recusados > 0 && recusados == novos.length()) return mensagem("FINALIDADE");
        JSONObject r = ok();
        if (recusados > 0) {
            r.put("info", (novos.length() - recusados) + " itens inseridos; " + recusados
                    + " já estão presentes na OS em outro regime");
        }
        return r;
    }

    private JSONObject itensManutencaoTecnico(JSONObject empresa, Requisicao req) throws Exception {
        JSONObject os = os(empresa, req);
        JSONObject recusa = recusaOs(os, req);
        if (recusa != null) return recusa;
        JSONObject estoque = estoque(tecnico(empresa, os.getString("idTecnico")));
        if (estoque == null) return mensagem("SEMUNIDADE");
        JSONArray lista = new JSONArray();
        for (Iterator<String> ids = estoque.keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (estoque.getDouble(id) > 0) {
                JSONObject produto = produto(id);
                lista.put(new JSONObject().put("id", id).put("especificacao", produto.getString("especificacao"))
                        .put("precoVenda", produto.getString("preco_venda")).put("estoque", estoque.getInt(id)));
            }
        }
        return ok().put("qtdItens", lista.length()).put("itensManutencao", lista);
    }

    private JSONObject posicaoTecnico(JSONObject empresa, Requisicao req) throws Exception {
        JSONObject tecnico = tecnico(empresa, req.get("idTecnico"));
        if (tecnico == null) return erro("Técnico não encontrado");
        lista(tecnico, "posicoes").put(new JSONObject().put("data", agora())
                .put("latitude", Double.parseDouble(req.get("latitude")))
                .put("longitude", Double.parseDouble(req.get("longitude"))));
        return ok();
    }

    private JSONObject registraId(JSONObject empresa, Requisicao req) throws Exception {
        JSONObject tecnico = tecnico(empresa, req.get("idTecnico"));
        if (tecnico == null) return erro("Técnico não encontrado");
        tecnico.put("registrationId", req.get("registrationId"));
        return ok();
    }

    // ---- data helpers ----

    private static JSONObject acha(JSONArray lista, String chave, String valor) throws Exception {
        for (int i = 0; i < lista.length(); i++) {
            if (lista.getJSONObject(i).getString(chave).equals(valor)) return lista.getJSONObject(i);
        }
        return null;
    }

    /** The OS named by idOs, when it is this company's. */
    private JSONObject os(JSONObject empresa, Requisicao req) throws Exception {
        JSONObject os = acha(dados.getJSONArray("os"), "idOs", req.get("idOs"));
        return os != null && os.getInt("idEmpresa") == empresa.getInt("id") ? os : null;
    }

    private static JSONObject recusaOs(JSONObject os, Requisicao req) throws Exception {
        if (os == null || os.getInt("idTecnico") == 0) {
            return mensagem("SEMTECNICO").put("error_message", "Ordem de serviço sem técnico configurado ou inexistente!");
        }
        if (req.get("idTecnico") != null && !os.getString("idTecnico").equals(req.get("idTecnico"))) {
            return mensagem("TECNICODIFERENTE").put("error_message", "O técnico da OS não é você!");
        }
        return null;
    }

    private JSONObject tecnico(JSONObject empresa, String idTecnico) throws Exception {
        JSONArray tecnicos = dados.getJSONArray("tecnicos");
        for (int i = 0; i < tecnicos.length(); i++) {
            JSONObject t = tecnicos.getJSONObject(i);
            if (t.getInt("idEmpresa") == empresa.getInt("id") && t.getString("idTecnico").equals(idTecnico)) return t;
        }
        return null;
    }

    private JSONObject cliente(JSONObject os) throws Exception {
        return acha(dados.getJSONArray("clientes"), "id", os.getString("idCliente"));
    }

    private JSONObject conta(JSONObject cliente) throws Exception {
        return acha(dados.getJSONArray("contas"), "id", cliente.getString("conta"));
    }

    private JSONObject produto(String id) throws Exception {
        return acha(dados.getJSONArray("produtos"), "id", id);
    }

    private static JSONObject item(JSONObject os, String tipo, String id) throws Exception {
        JSONArray itens = os.getJSONArray("itens");
        for (int i = 0; i < itens.length(); i++) {
            JSONObject item = itens.getJSONObject(i);
            if (item.getString("tipo").equals(tipo) && item.getString("id").equals(id)) return item;
        }
        return null;
    }

    /** The technician's stock (product id -> quantity), or null when there is no stock unit. */
    private static JSONObject estoque(JSONObject tecnico) {
        return tecnico == null ? null : tecnico.optJSONObject("estoque");
    }

    private static void moveEstoque(JSONObject estoque, String id, double quantidade) throws Exception {
        if (estoque == null) return;
        double nova = estoque.optDouble(id, 0) + quantidade;
        if (nova == Math.rint(nova)) estoque.put(id, (long) nova);
        else estoque.put(id, nova);
    }

    private void adicionaAtividade(JSONObject os, String descricao) throws Exception {
        JSONObject tecnico = tecnico(acha(dados.getJSONArray("empresas"), "id", os.getString("idEmpresa")),
                os.getString("idTecnico"));
        os.getJSONArray("atividades").put(new JSONObject().put("data", agora())
                .put("tecnico", tecnico.getString("nome")).put("descricao", descricao));
    }

    private static JSONArray lista(JSONObject objeto, String chave) throws Exception {
        if (!objeto.has(chave)) objeto.put(chave, new JSONArray());
        return objeto.getJSONArray(chave);
    }

    /** 3.0 -> "3", 1.5 -> "1.5". */
    private static String texto(double numero) {
        return numero == Math.rint(numero) ? String.valueOf((long) numero) : String.valueOf(numero);
    }

    private static String agora() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
    }

    private static JSONObject mensagem(String message) throws Exception {
        return new JSONObject().put("message", message);
    }

    private static JSONObject ok() throws Exception {
        return mensagem("OK");
    }

    private static JSONObject erro(String texto) throws Exception {
        return mensagem("ERRO").put("error_message", texto);
    }

    /** The request's form fields, and the file part's name and bytes when there is one. */
    private static final class Requisicao {
        final Map<String, String> campos = new HashMap<>();
        String nomeArquivo;
        byte[] arquivo;

        String get(String campo) {
            return campos.get(campo);
        }

        static Requisicao ler(HttpExchange troca) throws IOException {
            Requisicao req = new Requisicao();
            byte[] corpo = troca.getRequestBody().readAllBytes();
            String tipo = troca.getRequestHeaders().getFirst("Content-Type");
            if (tipo != null && tipo.startsWith("multipart/form-data")) {
                String limite = "--" + tipo.substring(tipo.indexOf("boundary=") + 9).replace("\"", "");
                // ISO-8859-1 maps each byte to one char, so the parts keep their exact bytes.
                for (String parte : new String(corpo, ISO_8859_1).split(Pattern.quote(limite))) {
                    int fim = parte.indexOf("\r\n\r\n");
                    if (fim < 0) continue;
                    String cabecalho = parte.substring(0, fim);
                    byte[] conteudo = parte.substring(fim + 4, parte.length() - 2).getBytes(ISO_8859_1);
                    String nomeArquivo = atributo(cabecalho, "filename");
                    if (nomeArquivo != null) {
                        req.nomeArquivo = nomeArquivo;
                        req.arquivo = conteudo;
                    } else {
                        req.campos.put(atributo(cabecalho, "name"), new String(conteudo, UTF_8));
                    }
                }
            } else {
                for (String par : new String(corpo, UTF_8).split("&")) {
                    if (par.isEmpty()) continue;
                    int igual = par.indexOf('=');
                    req.campos.put(URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), UTF_8),
                            igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), UTF_8));
                }
            }
            return req;
        }

        private static String atributo(String cabecalho, String nome) {
            Matcher m = Pattern.compile("[; ]" + nome + "=\"([^\"]*)\"").matcher(cabecalho);
            return m.find() ? m.group(1) : null;
        }
    }
}
