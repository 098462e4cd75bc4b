/*
 * Mutable data holder with a getter and setter per field. None of the fields has an initializer,
 * so text fields start null and int fields start at 0. Quantities are split by type: four are kept
 * as strings and three as ints, so callers comparing or summing them must parse the strings first.
 */
package br.com.tallevel.makawtecnico.entity;

public class ItemPedidoOS {
	private String id;
	private String especificacao;
	/**
	 * Quantities stored as text are not parsed or checked; any string, null included, is accepted.
	 */
	private String qtdPedida;
	private String qtdExpedida;
	private String qtdEntregue;
	private String precoVenda;
	private String qtdManutencao;
	private String finalidade;
	private String vendaLocacao;
	/**
	 * These three quantities are primitive ints, so an unset value reads 0 rather than null.
	 */
	private int qtdUtilizada;
	private int qtdEstoque;
	private int NovaQtdUtilizada;
	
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
	public String getQtdPedida() {
		return qtdPedida;
	}
	public void setQtdPedida(String qtdPedida) {
		this.qtdPedida = qtdPedida;
	}
	public String getQtdExpedida() {
		return qtdExpedida;
	}
	public void setQtdExpedida(String qtdExpedida) {
		this.qtdExpedida = qtdExpedida;
	}
	public String getQtdEntregue() {
		return qtdEntregue;
	}
	public void setQtdEntregue(String qtdEntregue) {
		this.qtdEntregue = qtdEntregue;
	}
	public String getPrecoVenda() {
		return precoVenda;
	}
	public void setPrecoVenda(String precoVenda) {
		this.precoVenda = precoVenda;
	}
	
	public String getQtdManutencao() {
		return qtdManutencao;
	}
	public void setQtdManutencao(String qtdManutencao) {
		this.qtdManutencao = qtdManutencao;
	}
	
	public String getFinalidade() {
		return finalidade;
	}
	public void setFinalidade(String finalidade) {
		this.finalidade = finalidade;
	}
	public String getVendaLocacao() {
		return vendaLocacao;
	}
	public void setVendaLocacao(String vendaLocacao) {
		this.vendaLocacao = vendaLocacao;
	}
	public int getQtdUtilizada() {
		return qtdUtilizada;
	}
	public void setQtdUtilizada(int qtdUtilizada) {
		this.qtdUtilizada = qtdUtilizada;
	}
	public int getQtdEstoque() {
		return qtdEstoque;
	}
	public void setQtdEstoque(int qtdEstoque) {
		this.qtdEstoque = qtdEstoque;
	}
	public int getNovaQtdUtilizada() {
		return NovaQtdUtilizada;
	}
	/**
	 * The parameter differs from the field only in case, so this plain assignment writes the field
	 * without needing this.
	 */
	public void setNovaQtdUtilizada(int novaQtdUtilizada) {
		NovaQtdUtilizada = novaQtdUtilizada;
	}
	
}
