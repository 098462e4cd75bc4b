package br.com.tallevel.makawtecnico.entity;

/**
 * Item added to an OS in NovosItensOSActivity. Plain holder: every field is text as shown on
 * screen and starts null.
 */
public class ItemNovoOS {
	private String id;
	private String especificacao;
	private String finalidade;
	private String quantidade;
	private String valor;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getEspecificacao() {
		return especificacao;
	}
	public void setEspecificacao(String especificacao) {
		this.especificacao = especificacao;
	}
	public String getFinalidade() {
		return finalidade;
	}
	public void setFinalidade(String finalidade) {
		this.finalidade = finalidade;
	}
	public String getQuantidade() {
		return quantidade;
	}
	public void setQuantidade(String quantidade) {
		this.quantidade = quantidade;
	}
	public String getValor() {
		return valor;
	}
	public void setValor(String valor) {
		this.valor = valor;
	}
}
