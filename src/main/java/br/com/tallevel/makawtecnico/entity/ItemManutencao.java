/*
 * Mutable data holder: one getter and setter per field, no other logic. Four fields start with
 * defaults, so a fresh instance reads price "0.00", empty texts and quantity 0; id and
 * especificacao stay null until set.
 */
package br.com.tallevel.makawtecnico.entity;

public class ItemManutencao {
	private String id;
	private String especificacao;
	/**
	 * Price is kept as text; the setter stores any string, even null, unparsed and unchecked.
	 */
	private String precoVenda = "0.00";
	private String finalidade = "";
	private int qtdUtilizada = 0;
	private String motivoBonificacao = "";
	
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
	public String getPrecoVenda() {
		return precoVenda;
	}
	public void setPrecoVenda(String precoVenda) {
		this.precoVenda = precoVenda;
	}
	public String getFinalidade() {
		return finalidade;
	}
	public void setFinalidade(String finalidade) {
		this.finalidade = finalidade;
	}
	public int getQtdUtilizada() {
		return qtdUtilizada;
	}
	public void setQtdUtilizada(int qtdUtilizada) {
		this.qtdUtilizada = qtdUtilizada;
	}
	public String getMotivoBonificacao() {
		return motivoBonificacao;
	}
	public void setMotivoBonificacao(String motivoBonificacao) {
		this.motivoBonificacao = motivoBonificacao;
	}
	
	
}
